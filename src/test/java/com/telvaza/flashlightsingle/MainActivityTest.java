/*
 * Robolectric tests that use MainActivity as a user would, by touching the round view and by using
 * the SOS button, the strobe slider and the panel button. They check the torch, the button icons,
 * the disc colours and the activities that get started. Calling addCamera before start() decides
 * the backend: with no camera2 camera added, the activity holds a CameraOneSingle, and with a FULL
 * one it holds a CameraLollipop. The pattern tests record torch changes through a TorchCallback
 * and poll them with waitFor. They end each pattern through stopPattern, which joins the thread
 * that getThread exposes. The permission tests answer the activity's request intent by hand and
 * then walk through its dialogs.
 */
package com.telvaza.flashlightsingle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

	/**
	 * These are the extras under which the system's permission request intent carries the asked
	 * names and their results; answer puts them in its reply so the activity reads that reply as
	 * the system's.
	 */
	private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
	private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
	/**
	 * The disc should be GREY with the torch off and CYAN with it on, and ICON is expected at its
	 * centre in both states.
	 */
	private static final int GREY = Color.rgb(100, 100, 100), CYAN = Color.rgb(0, 255, 255), ICON = Color.rgb(0x21, 0x21, 0x21);

	/** Gives Robolectric's phone a camera2 camera with a flash. */
	static CameraManager addCamera(String id, int level) {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = shadowOf(characteristics);
		// The hardware level is what MainActivity.hasCamera2 judges, and the flash flag is what
		// CameraLollipop's constructor looks for when it picks its camera.
		shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
		shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
		CameraManager cameraManager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
		shadowOf(cameraManager).addCamera(id, characteristics);
		return cameraManager;
	}

	/** Starts the app as a user who allows the camera. */
	private static ActivityController<MainActivity> start() {
		// Because the permission is granted before setup, the activity builds its camera backend
		// on creation instead of asking, which is the reverse of the denied case in
		// startShowsTheViewsAndBuildsTheBackendOrAsksForTheCamera.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Records each change of the camera2 torch, as {time in ns, 1 for on or 0 for off}. */
	private static List<long[]> recordTorch(CameraManager cameraManager) {
		// The list is synchronized so that waitFor and the assertions can read it while torch
		// changes keep being added.
		final List<long[]> events = Collections.synchronizedList(new ArrayList<long[]>());
		cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
			@Override
			public void onTorchModeChanged(String cameraId, boolean enabled) {
				events.add(new long[] {System.nanoTime(), enabled ? 1 : 0});
			}
		}, null);
		return events;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// This polls every 5 ms for at most 30 seconds, so a condition that never comes true fails
		// with "timed out" instead of hanging the run.
		long end = System.nanoTime() + 30_000_000_000L;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.nanoTime() < end);
			Thread.sleep(5);
		}
	}

	/** Stops the pattern through the app and waits until its thread has ended. */
	private static void stopPattern(MainActivity activity, Runnable stop) throws InterruptedException {
		// The thread has to be read before stop runs, because stop is expected to clear getThread
		// to null at once; the join then proves the thread has ended, so no late torch call of its
		// own can race the caller's next torch assertion.
		Thread pattern = activity.getThread();
		stop.run();
		assertNull(activity.getThread());
		pattern.join(30_000);
		assertFalse(pattern.isAlive());
	}

	private static View roundView(MainActivity activity) {
		// The round view is expected to be the first child of the main layout.
		return ((ViewGroup) activity.findViewById(R.id.activity_relativeLayout)).getChildAt(0);
	}

	private static void touch(View view, int action, float x) {
		// Down time, event time and meta state are all 0, and y is half the height so the touch
		// lands inside the view.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0));
	}

	/** Lets go of the slider at progress p. */
	private static void release(SeekBar bar, int p) {
		// This maps progress onto the track between the paddings; for example, width 1000, both
		// paddings 50, max 10 and p 2 give 50 + 900 * 2 / 10 = 230. Down and up at the same x
		// leave the bar at p when it is let go.
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * p / (float) bar.getMax();
		touch(bar, MotionEvent.ACTION_DOWN, x);
		touch(bar, MotionEvent.ACTION_UP, x);
	}

	private static int icon(ImageButton button) {
		// This gives the resource id the drawable was made from, so icons compare directly with
		// R.mipmap ids.
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	/** Checks the round view as drawn: the disc's colour at its top and the icon in its centre. */
	private static void assertDisc(View view, int disc) {
		// The view is drawn into a bitmap; y 10 lies near the disc's top, clear of the icon drawn
		// at the centre.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		assertEquals(disc, bitmap.getPixel(view.getWidth() / 2, 10));
		assertEquals(ICON, bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2));
	}

	private static Camera legacyCamera(MainActivity activity) {
		// This reads the private backend and its Camera by reflection, so it only works while the
		// backend is CameraOneSingle.
		return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "cameraInterface"), "mCamera");
	}

	@Test
	public void startShowsTheViewsAndBuildsTheBackendOrAsksForTheCamera() {
		MainActivity activity = start().get();
		assertTrue(roundView(activity) instanceof GameViewA);
		assertEquals(R.mipmap.bu_panel_1, icon((ImageButton) activity.findViewById(R.id.button_panel)));
		assertEquals(R.mipmap.bu_sos_1, icon((ImageButton) activity.findViewById(R.id.button_sos)));
		assertNotNull(activity.findViewById(R.id.seekbar_strobe));
		// No camera2 camera was added, so the legacy backend is chosen.
		assertTrue(ReflectionHelpers.getField(activity, "cameraInterface") instanceof CameraOneSingle);

		// On the second launch the camera is denied, so the activity must request CAMERA and leave
		// cameraInterface null.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
		assertNull(ReflectionHelpers.getField(activity, "cameraInterface"));
	}

	/** Two touches on the round view: the torch and the disc go on, then off. */
	private static void assertTouchToggles(MainActivity activity, BooleanSupplier torch) {
		View round = roundView(activity);
		assertDisc(round, GREY);
		// Each ACTION_DOWN flips the state, first to on with a CYAN disc and then back to off with
		// GREY; the supplier reads the backend's real torch, not just the activity's status.
		for (boolean on : new boolean[] {true, false}) {
			touch(round, MotionEvent.ACTION_DOWN, 1);
			assertEquals(on, activity.getCameraStatus());
			assertEquals(on, torch.getAsBoolean());
			assertDisc(round, on ? CYAN : GREY);
		}
	}

	@Test
	public void touchTogglesTheLegacyTorch() {
		final MainActivity activity = start().get();
		// For the legacy backend, the torch counts as on when the Camera's flash mode is
		// FLASH_MODE_TORCH.
		assertTouchToggles(activity, () -> Camera.Parameters.FLASH_MODE_TORCH.equals(legacyCamera(activity).getParameters().getFlashMode()));
	}

	@Test
	public void touchTogglesTheCamera2Torch() {
		// A FULL-level camera with a flash makes start() pick CameraLollipop.
		final CameraManager cameraManager = addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		MainActivity activity = start().get();
		assertTrue(ReflectionHelpers.getField(activity, "cameraInterface") instanceof CameraLollipop);
		assertTouchToggles(activity, () -> shadowOf(cameraManager).getTorchMode("0"));
	}

	@Test
	public void sosPlaysSosUntilTappedAgainOrTheRoundViewIsTouched() throws InterruptedException {
		final CameraManager cameraManager = addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		final MainActivity activity = start().get();
		final ImageButton sos = (ImageButton) activity.findViewById(R.id.button_sos);
		// The callback is registered after start, so only the pattern's own changes are recorded.
		final List<long[]> events = recordTorch(cameraManager);

		sos.performClick();
		assertEquals(R.mipmap.bu_sos_2, icon(sos));
		// SOS is expected as nine flashes, each one an on event and then an off event, so 18
		// events cover one full round.
		waitFor(() -> events.size() >= 18);
		long[] on = new long[9];
		for (int i = 0; i < 9; i++) {
			assertEquals(1, events.get(2 * i)[1]);
			assertEquals(0, events.get(2 * i + 1)[1]);
			// The length of flash i in ns is its off time minus its on time.
			on[i] = events.get(2 * i + 1)[0] - events.get(2 * i)[0];
		}
		// S O S: each of the three long flashes outlasts every short one.
		for (int o = 3; o < 6; o++) {
			for (int s : new int[] {0, 1, 2, 6, 7, 8}) {
				assertTrue("flash " + o + " against " + s, on[o] > on[s]);
			}
		}

		// Tapping SOS again ends the pattern, restores the idle icon and leaves the torch off.
		stopPattern(activity, sos::performClick);
		assertEquals(R.mipmap.bu_sos_1, icon(sos));
		assertFalse(shadowOf(cameraManager).getTorchMode("0"));

		sos.performClick();
		// This waits for the torch to be on first, so the touch stops a pattern that is really
		// running.
		waitFor(() -> shadowOf(cameraManager).getTorchMode("0"));
		stopPattern(activity, () -> touch(roundView(activity), MotionEvent.ACTION_DOWN, 1));
		assertEquals(R.mipmap.bu_sos_1, icon(sos));
		assertFalse(shadowOf(cameraManager).getTorchMode("0"));

		// Tapped while the SOS thread's torch call is still under way: the torch still ends off.
		final CountDownLatch inCall = new CountDownLatch(1), goOn = new CountDownLatch(1);
		// The callback holds the SOS thread inside its torch call: inCall marks that the call has
		// begun, and the spin keeps it there until goOn is released.
		cameraManager.registerTorchCallback(new CameraManager.TorchCallback() {
			@Override
			public void onTorchModeChanged(String cameraId, boolean enabled) {
				inCall.countDown();
				// Spins rather than waits, so the app's interrupt doesn't cut the call short.
				while (goOn.getCount() > 0) Thread.yield();
			}
		}, null);
		sos.performClick();
		// This waits until the SOS thread is caught inside its torch call.
		assertTrue(inCall.await(30, TimeUnit.SECONDS));
		final Thread main = Thread.currentThread();
		// goOn is released only once the main thread leaves RUNNABLE, that is, once it blocks
		// inside stopPattern, so the stop is issued while the torch call is still under way.
		new Thread(() -> {
			while (main.getState() == Thread.State.RUNNABLE) Thread.yield();
			goOn.countDown();
		}).start();
		stopPattern(activity, sos::performClick);
		// The call that was held ran to its end after the stop, yet the torch is expected to be
		// off.
		assertFalse(shadowOf(cameraManager).getTorchMode("0"));
	}

	@Test
	public void strobeFlashesAtTheReleasedSpeedUntilStopped() throws InterruptedException {
		final CameraManager cameraManager = addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		MainActivity activity = start().get();
		final SeekBar strobe = (SeekBar) activity.findViewById(R.id.seekbar_strobe);
		final List<long[]> events = recordTorch(cameraManager);

		// With progress 2, both the on phase and the off phase are expected to last at least 200
		// ms.
		release(strobe, 2);
		waitFor(() -> events.size() >= 4);
		assertEquals(1, events.get(0)[1]);
		assertEquals(0, events.get(1)[1]);
		assertTrue(events.get(1)[0] - events.get(0)[0] >= 200_000_000L);
		assertTrue(events.get(2)[0] - events.get(1)[0] >= 200_000_000L);

		// Letting go of the slider at progress 0 stops the strobe and turns the torch off.
		stopPattern(activity, () -> release(strobe, 0));
		assertFalse(shadowOf(cameraManager).getTorchMode("0"));

		release(strobe, 1);
		waitFor(() -> shadowOf(cameraManager).getTorchMode("0"));
		// A bare ACTION_DOWN on the slider is enough to stop the running strobe.
		stopPattern(activity, () -> touch(strobe, MotionEvent.ACTION_DOWN, 1));
		assertFalse(shadowOf(cameraManager).getTorchMode("0"));
	}

	@Test
	public void panelButtonStopsThePatternAndOpensThePanel() {
		MainActivity activity = start().get();
		ImageButton panel = (ImageButton) activity.findViewById(R.id.button_panel);
		// SOS is started here so the press can be shown to stop it.
		activity.findViewById(R.id.button_sos).performClick();

		// Pressing down stops the pattern and shows the pressed icon, and PanelActivity is only
		// started when the finger lifts.
		touch(panel, MotionEvent.ACTION_DOWN, 1);
		assertNull(activity.getThread());
		assertEquals(R.mipmap.bu_panel_2, icon(panel));

		touch(panel, MotionEvent.ACTION_UP, 1);
		assertEquals(R.mipmap.bu_panel_1, icon(panel));
		assertEquals(PanelActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** Answers the app's pending camera request as the system does; no results means cancelled. */
	private static void answer(MainActivity activity, int... results) {
		// The request is recorded as a started activity whose extras must ask for CAMERA alone.
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertArrayEquals(new String[] {Manifest.permission.CAMERA}, request.getStringArrayExtra(NAMES));
		// A reply with empty names and results is how a cancelled request comes back.
		String[] names = results.length == 0 ? new String[0] : new String[] {Manifest.permission.CAMERA};
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
	}

	/** The shown permission dialog, after checking its message. */
	private static AlertDialog dialog(MainActivity activity, int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(message), shadowOf(dialog).getMessage());
		return dialog;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper lets whatever the button posted, such as a new request or a
		// started activity, run before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void deniedCameraExplainsAndAsksAgainOrSendsToSettings() {
		// Nothing is granted, so setup asks for the camera straight away.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		PackageManager packageManager = activity.getPackageManager();
		// With a rationale to show, a denial brings up the explanation dialog, and its positive
		// button asks again; the next answer replies to that second request.
		shadowOf(packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
		answer(activity, PackageManager.PERMISSION_DENIED);
		click(dialog(activity, R.string.string_alert_message_permission), DialogInterface.BUTTON_POSITIVE);

		// Asked again, and denied with "don't ask again": no rationale to show.
		shadowOf(packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
		answer(activity, PackageManager.PERMISSION_DENIED);
		click(dialog(activity, R.string.string_alert_message_setuppag), DialogInterface.BUTTON_POSITIVE);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
		// The settings page opened is this app's own details page.
		assertEquals("package:com.telvaza.flashlightsingle", intent.getDataString());

		// Back from the settings page still without the camera, the request is cancelled.
		controller.pause().stop().restart().resume();
		// Coming back through restart and resume makes a new request, which is answered as
		// cancelled.
		answer(activity);
		AlertDialog settings = dialog(activity, R.string.string_alert_message_setuppag);
		// The negative button closes the settings dialog and starts nothing.
		click(settings, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(settings.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void hasCamera2OnlyWhenEveryCameraIsAboveLegacy() {
		Context context = RuntimeEnvironment.getApplication();
		// With no cameras at all, the answer is false.
		assertFalse(MainActivity.hasCamera2(context));
		CameraManager cameraManager = addCamera("0", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		addCamera("1", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
		assertTrue(MainActivity.hasCamera2(context));
		// A single LEGACY camera is enough to make the answer false.
		addCamera("2", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY);
		assertFalse(MainActivity.hasCamera2(context));
		shadowOf(cameraManager).removeCamera("2");
		// With camera 2 removed, every level is above legacy again, yet adding a camera whose id
		// is " " is expected to make the answer false.
		addCamera(" ", CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
		assertFalse(MainActivity.hasCamera2(context));
	}

	@Test
	public void lifecycleResetsTheTorchAndReleasesTheCamera() {
		ActivityController<MainActivity> controller = start();
		MainActivity activity = controller.get();
		// The torch is turned on so that pause and resume can be seen to reset it to
		// FLASH_MODE_OFF.
		touch(roundView(activity), MotionEvent.ACTION_DOWN, 1);
		controller.pause().resume();
		assertFalse(activity.getCameraStatus());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, legacyCamera(activity).getParameters().getFlashMode());

		activity.findViewById(R.id.button_sos).performClick();
		// The Camera is read before stopping, since a restart is expected to bring a different
		// one.
		Camera camera = legacyCamera(activity);
		controller.pause().stop();
		assertNull(activity.getThread());
		assertTrue(shadowOf(camera).isReleased());

		controller.restart().resume();
		Camera next = legacyCamera(activity);
		assertNotSame(camera, next);
		assertFalse(shadowOf(next).isReleased());

		// Once the activity is finishing, the pause alone is expected to release the camera, with
		// no stop.
		activity.finish();
		controller.pause();
		assertTrue(shadowOf(next).isReleased());
	}
}
