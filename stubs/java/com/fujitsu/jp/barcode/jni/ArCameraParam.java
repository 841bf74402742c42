package com.fujitsu.jp.barcode.jni;

/**
 * Stand-in for the AR library's camera parameter helper: angle conversion only.
 */
public class ArCameraParam {

	private ArCameraParam() {
	}

	public static float degreesToRads(float degrees) {
		return (float) (degrees * Math.PI / 180.0);
	}
}
