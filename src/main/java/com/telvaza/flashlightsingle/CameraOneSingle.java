/*
 * Drives the flash of camera 0 through the legacy Camera API as a torch. The constructor opens the
 * camera and forces flash off. openCamera and closeCamera each re-read the parameters and switch
 * only when the current mode is the opposite one, updating isFlashOn as they go. stopCamera turns
 * the torch off if it is lit, stops preview and releases the camera, after which every call is a
 * no-op because each one checks mCamera for null.
 */
package com.telvaza.flashlightsingle;

import android.hardware.Camera;
import android.util.Log;

public class CameraOneSingle implements CameraInterface {

	private String TAG = "CameraOneSingle";
	private Camera mCamera;
	/**
	 * Changes only when a switch actually happens, so it mirrors the last mode this object set.
	 */
	private boolean isFlashOn = false;
	private MainActivity mainActivity;
	Camera.Parameters mParameters;
	
	public CameraOneSingle(MainActivity _mainActivity) {
		Log.i(TAG, "CameraOneSingle(MainActivity _mainActivity)");
		mainActivity = _mainActivity;
		mCamera = getCameraInstance();
		// Null when Camera.open threw; the object then stays inert and mParameters stays null.
		if(mCamera != null) {
			
			mParameters = mCamera.getParameters();
			mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			
			mCamera.setParameters(mParameters);
			mCamera.stopPreview();
		}
	}

    /**
     * A safe way to get an instance of the Camera object. 獲取 Camera 物件
     */
   public static Camera getCameraInstance() {
    	Camera c = null;
    	try {
	        c = Camera.open(0); // attempt to get a Camera instance // 第一顆後鏡頭
     	} catch (Exception e) {
	         // Camera is not available (in use or does not exist) 相機被佔用或不存在
    	}
       return c; // returns null if camera is unavailable 當相機不可用時，返回null
    }

	@Override
	public boolean getCameraStatus() {
		return isFlashOn;
	}

	@Override
	public void openCamera() {
		Log.i(TAG, "openCamera()");
		// Both guards hold only after a successful open: mParameters is assigned only in the
		// constructor on that path, and mCamera becomes null after stopCamera.
		if(mCamera != null && mParameters != null) {
			
			mParameters = mCamera.getParameters();	// 重新取得 mParameters
			// Acts only from OFF, so a second call while lit changes nothing.
			if( mParameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF) ) {
				mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);

				mCamera.setParameters(mParameters);
				mCamera.startPreview();
				isFlashOn = true;
			}
		}
	}

	@Override
	public void closeCamera() {
		Log.i(TAG, "closeCamera()");
		if(mCamera != null && mParameters != null) {
			
			mParameters = mCamera.getParameters();	// 重新取得 mParameters
			if( mParameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH) ) { 
				mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				
				mCamera.setParameters(mParameters);
				mCamera.stopPreview();
				isFlashOn = false;
			}
		}
	}

	@Override
	public void stopCamera() {
		Log.i(TAG, "stopCamera()");
		if(mCamera != null && mParameters != null) {

			mParameters = mCamera.getParameters();	// 重新取得 mParameters
			if( mParameters.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH) ) { 
				mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				
				mCamera.setParameters(mParameters);
			}
			// Preview stop and release run whether or not the torch was lit.
			mCamera.stopPreview();
			mCamera.release();
			// Clearing the handle makes later open and close calls no-ops; a new instance is
			// needed to use the flash again.
			mCamera = null;

			isFlashOn = false;
		}
	}
	
}
