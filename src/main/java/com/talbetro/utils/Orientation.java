package com.talbetro.utils;

/**
 * Latest reading of the orientation sensor. Written by the sensor callback and read by the
 * timers, so the value is volatile.
 */
public class Orientation {
	private volatile float mAzimuth = 0f;

	/**
	 * values[0] is the azimuth in degrees (0 north, 90 east); pitch and roll are not used.
	 */
	public void setFromSensors(float[] values) {
		if (values != null && values.length > 0) {
			mAzimuth = values[0];
		}
	}

	public float getAzimuth() {
		return mAzimuth;
	}
}
