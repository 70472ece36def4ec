/*
 * Torch backend contract: report flash state, switch it on or off, release the camera.
 */
package com.telvaza.flashlightsingle;

public interface CameraInterface {

	boolean getCameraStatus();
	void openCamera();
	void closeCamera();
	void stopCamera();
}
