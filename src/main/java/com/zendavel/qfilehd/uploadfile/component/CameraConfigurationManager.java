/*
 * Answers, without opening any camera, whether one of the device's cameras faces back or front, by
 * scanning every camera's CameraInfo.
 */
package com.zendavel.qfilehd.uploadfile.component;

import android.hardware.Camera;

/**
 * Tells whether the device has a camera facing the given way (for the take-photo-and-upload
 * entry).
 */
public class CameraConfigurationManager {
	public static boolean checkBackFacingCameraExist() {
		return hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
	}

	public static boolean checkFrontFacingCameraExist() {
		return hasCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
	}

	private static boolean hasCameraFacing(int facing) {
		// One CameraInfo is reused, and getCameraInfo overwrites it for each index. With no
		// cameras the loop never runs and the answer is false.
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing)
				return true;
		}
		return false;
	}
}
