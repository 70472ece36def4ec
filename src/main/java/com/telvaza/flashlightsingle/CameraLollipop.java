package com.telvaza.flashlightsingle;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

/**
 * Drives the torch through the camera2 API on the first camera that has a flash. Every method does
 * nothing if there is no such camera.
 */
@TargetApi(Build.VERSION_CODES.M)
public class CameraLollipop implements CameraInterface {

	private String TAG = "CameraLollipop";
	private CameraManager mCameraManager;
	private String mCameraId;
	private boolean isFlashOn = false;

	public CameraLollipop(MainActivity _mainActivity) {
		Log.i(TAG, "CameraLollipop(MainActivity _mainActivity)");
		mCameraManager = (CameraManager) _mainActivity.getSystemService(Context.CAMERA_SERVICE);
		try {
			for (String cameraId : mCameraManager.getCameraIdList()) {
				Boolean flash = mCameraManager.getCameraCharacteristics(cameraId)
						.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
				if (Boolean.TRUE.equals(flash)) {
					mCameraId = cameraId;
					break;
				}
			}
		} catch (CameraAccessException e) {
			Log.e(TAG, "no camera", e);
		}
	}

	@Override
	public boolean getCameraStatus() {
		return isFlashOn;
	}

	@Override
	public void openCamera() {
		Log.i(TAG, "openCamera()");
		if(mCameraId != null && !isFlashOn) {
			setTorch(true);
		}
	}

	@Override
	public void closeCamera() {
		Log.i(TAG, "closeCamera()");
		if(mCameraId != null && isFlashOn) {
			setTorch(false);
		}
	}

	@Override
	public void stopCamera() {
		Log.i(TAG, "stopCamera()");
		if(mCameraId != null) {
			setTorch(false);
			// Once mCameraId is null this instance stays idle, as CameraOneSingle does after release.
			mCameraId = null;
		}
	}

	private void setTorch(boolean on) {
		try {
			mCameraManager.setTorchMode(mCameraId, on);
			isFlashOn = on;
		} catch (CameraAccessException e) {
			Log.e(TAG, "setTorchMode " + on, e);
		}
	}
}
