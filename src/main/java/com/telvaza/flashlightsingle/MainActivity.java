/*
 * The main torch screen: a portrait, always-on layout sized to the compass width, holding
 * GameViewA, a panel button, an SOS button and a strobe seek bar. init builds a camera backend
 * once the camera permission is held. It picks CameraLollipop when hasCamera2 accepts every camera
 * and CameraOneSingle otherwise. SOS and strobe run on a single worker thread held in mThread,
 * which loops only while mThread still points to it, so nulling the field and interrupting ends
 * it; initLight and toBeforeStop do this and then wait for the thread to finish. onStop releases
 * and nulls the backend, and the next onStart builds a fresh one.
 */
package com.telvaza.flashlightsingle;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class MainActivity extends AppCompatActivity {

	private String TAG = "MainActivity";
	private static final int REQUEST_CAMERA = 1;
	/**
	 * Guards destroyOnce so that teardown reached through onPause and onDestroy runs once.
	 */
	private boolean isDestroyed = false;

	private GameViewA gameViewA;
	private CameraInterface cameraInterface;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The square side shared with GameViewA; each of the two buttons takes a third of it.
		int compassWidth = ScreenParamUtil.getCompassViewWidth(this);

		RelativeLayout relativeLayout = this.findViewById(R.id.activity_relativeLayout);
		LinearLayout.LayoutParams linearlayoutparams = new LinearLayout.LayoutParams(compassWidth, compassWidth);
		relativeLayout.setLayoutParams(linearlayoutparams);

		gameViewA = new GameViewA(this);
		relativeLayout.addView(gameViewA);


		// For button panel
		buttonPanel = findViewById(R.id.button_panel);
		RelativeLayout.LayoutParams layoutparamsButtonPanel = new RelativeLayout.LayoutParams(compassWidth / 3, compassWidth / 3);
		layoutparamsButtonPanel.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		buttonPanel.setLayoutParams(layoutparamsButtonPanel);

		buttonPanel.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Pressing stops any flashing and turns the torch off; releasing opens
				// PanelActivity.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {

					initLight();
					buttonPanel.setImageResource(R.mipmap.bu_panel_2);

				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					buttonPanel.setImageResource(R.mipmap.bu_panel_1);

					Intent intent = new Intent();
					intent.setClass(MainActivity.this, PanelActivity.class);
					startActivity(intent);
				}

				return false;
			}
		});

		// For button sos
		buttonSos = findViewById(R.id.button_sos);
		RelativeLayout.LayoutParams layoutparamsButtonSos = new RelativeLayout.LayoutParams(compassWidth / 3, compassWidth / 3);
		layoutparamsButtonSos.addRule(RelativeLayout.RIGHT_OF, buttonPanel.getId());
		buttonSos.setLayoutParams(layoutparamsButtonSos);

		buttonSos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A second press while a thread runs stops it, so the button toggles SOS.
				if (mThread != null) {	// SOS 閃光
					initLight();
				} else {
					buttonSos.setImageResource(R.mipmap.bu_sos_2);

					mThread = new Thread(new Runnable() {
						@Override
						public void run() {

							try {
								// One round takes 900 ms for each S, 1800 ms for the O and a 1050
								// ms gap, 4650 ms in all. The loop ends once mThread is nulled or
								// replaced, and an interrupt cuts a sleep short.
								while (mThread == Thread.currentThread()) {
									// 可以被中斷的行程
									playS();					// 播放 S
									playO();					// 播放 O
									playS();					// 播放 S
									Thread.sleep(1050);			// 延遲 1.05 秒
								}
							} catch (InterruptedException e) {
								// 行程中斷後的處理作業
								Log.d(TAG, "SOS interrupted");
							}
						}
					});
					mThread.start(); 		// 執行背景行程

				}
			}
		});

		seekBarStrobe = findViewById(R.id.seekbar_strobe);
		seekBarStrobe.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// Touching the bar stops any running flash first, so at most one worker is alive
				// when a new one starts below.
				initLight();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// Progress maps to milliseconds per phase: progress 3 gives 300 ms on, then 300 ms
				// off, a 600 ms period.
				StrobeValue = seekBar.getProgress() * 100;

				if (StrobeValue == 0) {

					// Usually already null here, since onStartTrackingTouch ran initLight.
					if (mThread != null) {
						Thread moribund = mThread;
						mThread = null;
						moribund.interrupt();

						closeCamera();
					}

				} else {

					mThread = new Thread(new Runnable() {
						@Override
						public void run() {

							try {
								while (mThread == Thread.currentThread()) {
									// 可以被中斷的行程

									openCamera();
									// StrobeValue is read on each pass, so the sleep uses the
									// value current at that moment.
									Thread.sleep(StrobeValue);			// 延遲
									closeCamera();
									Thread.sleep(StrobeValue);			// 延遲

								}

							} catch (InterruptedException e) {
								// 行程中斷後的處理作業
								Log.d(TAG, "Flasher interrupted");
							}
						}
					});
					mThread.start(); 		// 執行背景行程
				}
			}
		});

	}

	/**
	 * Non-null while SOS or strobe flashing is active; GameViewA uses it to stop the flashing
	 * rather than toggle the torch.
	 */
	public Thread getThread() {
		return mThread;
	}

	public void initLight() {
		Log.i(TAG, "initLight");
		// Clearing the field before interrupting makes the worker's loop check fail even if the
		// interrupt lands outside a sleep.
		if(mThread != null) {
			Thread moribund = mThread;
			mThread = null;
			moribund.interrupt();
			try {
				// Waits for the thread's torch call in progress, so none comes after the stop.
				moribund.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			buttonSos.setImageResource(R.mipmap.bu_sos_1);
			if(seekBarStrobe != null) {
				// setProgress fires only onProgressChanged, which is empty, so resetting the bar
				// starts no strobe.
				seekBarStrobe.setProgress(0);
			}
		}
		// Runs even with no worker, so every call leaves the torch off and the view grey.
		closeCamera();
	}

	private void playS() throws InterruptedException {
		// Three 150 ms flashes with 150 ms gaps, 900 ms in total.
		for(int i=0; i<3; i++)  {
			openCamera();
			Thread.sleep(150);				// 延遲 0.15 秒
			closeCamera();
			Thread.sleep(150);				// 延遲 0.15 秒
		}
	}
	private void playO() throws InterruptedException {
		// Three 450 ms flashes with 150 ms gaps, 1800 ms in total.
		for(int i=0; i<3; i++)  {
			openCamera();
			Thread.sleep(450);				// 延遲 0.45 秒
			closeCamera();
			Thread.sleep(150);				// 延遲 0.15 秒
		}
	}

	public void requestCameraPermission(){
		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.CAMERA},
				REQUEST_CAMERA);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case REQUEST_CAMERA:
				// An empty result array counts as a denial.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					Log.i(TAG, "取得權限，進行檔案存取");

					init();

				}else {

					//user has denied this permission and checked "never ask again"
					Log.i(TAG, "使用者拒絕權限，停用檔案存取功能");
					// While the permission is still denied and no rationale is due, the user is
					// sent to app settings; otherwise the explanation dialog asks again.
					if(ActivityCompat.checkSelfPermission(this,
							Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
							&& !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)){

						//send user to app information
						alertDialogToSetupPagePermission();

					}else {

						alertDialogPermission();

					}
				}
				break;
			default:
				break;
		}
	}

	public void alertDialogPermission(){

		final AlertDialog.Builder builder=new AlertDialog.Builder(this);
		// The dialog can't be cancelled and has only an OK button, so closing it always
		// re-requests the permission.
		builder.setMessage(R.string.string_alert_message_permission)
				.setCancelable(false)
				.setPositiveButton(R.string.string_item_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						// 再次向使用者要求開啟權限
						requestCameraPermission();

					}
				});

		AlertDialog alert = builder.create();

		alert.show();

	}

	public void alertDialogToSetupPagePermission(){
		final AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage(R.string.string_alert_message_setuppag)
				.setCancelable(false)
				.setPositiveButton(R.string.string_item_ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						openAppSettingsIntent();

					}
				})
				.setNegativeButton(R.string.string_item_cancel, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {
					}
				});

		AlertDialog alert = builder.create();

		alert.show();
	}

	private void openAppSettingsIntent(){
		// Opens this package's details page in system settings, where the permission can be
		// granted by hand.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void init(){
		// Keeps an existing backend; toBeforeStop nulls it, so the next onStart builds a new one.
		if(cameraInterface == null){
			Log.i(TAG, "init() cameraInterface == null");
			if(!hasCamera2(this)){
				cameraInterface = new CameraOneSingle(this);
			}else {
				cameraInterface = new CameraLollipop(this);
			}
		}

	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static boolean hasCamera2(Context mContext) {
		// Returns true only if every camera has a non-blank id and a hardware level other than
		// LEGACY.
		if (mContext == null) return false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;

		try {
			CameraManager cManager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
			// getting list of current cameras
			String[] cameraIds = cManager.getCameraIdList();
			if (cameraIds.length == 0) return false;  // error during device camera requesting
			for (String cameraId : cameraIds) {
				if (cameraId == null || cameraId.trim().isEmpty()) return false;
				CameraCharacteristics cc = cManager.getCameraCharacteristics(cameraId);
				// Unboxing a missing level throws, and the catch below turns that into false.
				int level = cc.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
				if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) return false; // any legacy camera rules out camera2
			}
			return true;
		} catch (Throwable ignored) {
		}
		return false;
	}

	@Override
	protected void onPause (){
		super.onPause();
		// When the activity is finishing, teardown runs at pause instead of waiting for onStop.
		if(isFinishing()) {
			destroyOnce();
		}
		Log.i(TAG, "onPause()");
	}

	@Override
	protected void onRestart (){
		super.onRestart();
		Log.i(TAG, "onRestart()");
	}

	@Override
	protected void onStart (){
		super.onStart();
		Log.i(TAG, "onStart()");

		// Below Lollipop the backend is built without a permission check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			if(ActivityCompat.checkSelfPermission(this,
					Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
				Log.i("initPermission", "未取得權限，向使用者要求允許權限");
				requestCameraPermission();

			}else{
				Log.i("initPermission", "已有權限，可進行檔案存取");

				init();

			}
		}else {

			init();

		}
		// Logs the native heap size in MiB (bytes / 1048576).
		Log.i(TAG, "AAA    onStart>> " + (Debug.getNativeHeapSize() / 1048576L));

	}

	@Override
	public void onResume (){
		super.onResume();

		Log.e(TAG, "onResume()");

		// Starts each visible session with no flashing and the torch off; the backend is reached
		// here when onStart has built it.
		initLight();

	}

	private void toBeforeStop() {
		if(mThread != null) {	// SOS 閃光
			// Stops the worker as initLight does, and afterwards also releases the camera.
			buttonSos.setImageResource(R.mipmap.bu_sos_1);

			Thread moribund = mThread;
			mThread = null;
			moribund.interrupt();
			try {
				// Waits for the thread's torch call in progress, so none comes after the stop.
				moribund.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}

			// Turns the torch off before stopCamera releases the backend.
			closeCamera();

			if(seekBarStrobe != null) {
				seekBarStrobe.setProgress(0);
			}
		}

		if(cameraInterface != null){
			cameraInterface.stopCamera();
			// Nulling the backend lets init build a fresh one and turns open, close and status
			// calls into no-ops until then.
			cameraInterface = null;
		}

	}
	@Override
	protected void onStop (){
		super.onStop();
		Log.i(TAG, "onStop()");
		toBeforeStop();

	}

	private void destroyOnce() {
		Log.i(TAG, "destroy()");
		if(!isDestroyed) {
			toBeforeStop();

			isDestroyed = true;
		}
	}

	@Override
	protected void onDestroy() {
		this.destroyOnce();
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
	}

	public boolean getCameraStatus (){
		if(cameraInterface == null) {
			return false;
		}
		return cameraInterface.getCameraStatus();
	}

	public void openCamera(){
		Log.i(TAG, "openCamera() openCamera");
		// Worker threads call this, so the view update is posted to the UI thread, while the torch
		// call itself runs on the caller's thread.
		runOnUiThread(new Runnable(){
			public void run() {
				gameViewA.toChangeGameViewStatus(1);
			}
		});
		if(cameraInterface != null) {
			cameraInterface.openCamera();
		}
    }

	public void closeCamera(){
		Log.i(TAG, "closeCamera() closeCamera");
		runOnUiThread(new Runnable(){
			public void run() {
				gameViewA.toChangeGameViewStatus(0);
			}
		});
		if(cameraInterface != null) {
			cameraInterface.closeCamera();
		}
    }

	private Thread uiThread;
   	/**
   	 * Only the UI thread assigns this field, and the worker compares itself against it to know
   	 * when to quit.
   	 */
   	private Thread mThread;  		// UI 背景執行行程
	/**
	 * Half-period of the strobe in milliseconds; 0 means no strobe.
	 */
	private int StrobeValue = 0;
	private ImageButton buttonPanel, buttonSos;
	private SeekBar seekBarStrobe;
}
