package com.talbetro.utils;

public class Angle {
	/**
	 * Turn, in degrees, from the heading (azimuth) to the direction of the target (bearing):
	 * negative is to the left, positive to the right, always within [-180, 180].
	 */
	public static float rotation(float azimuth, float bearing) {
		float delta = (bearing - azimuth) % 360f;
		if (delta > 180f) {
			delta -= 360f;
		}
		else if (delta < -180f) {
			delta += 360f;
		}
		return delta;
	}
}
