package biz.velnovia.wa_lib.service;

import java.util.Locale;

/**
 * Formatting of distances and times for the screen and for the speech engine.
 */
public class Costants {

	/**
	 * "850 m" below one kilometre, else "1.2 km".
	 */
	public static String writeDistance(float metres) {
		if (Math.round(metres) < 1000) {
			return String.format(Locale.US, "%d m", Math.round(metres));
		}
		return String.format(Locale.US, "%.1f km", metres / 1000f);
	}

	/**
	 * Elapsed seconds in the largest whole unit: "45 s", "5 min", "2 h", "3 g" (giorni).
	 */
	public static String writeTimeElapsed(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		if (seconds < 60) {
			return seconds + " s";
		}
		if (seconds < 60 * 60) {
			return (seconds / 60) + " min";
		}
		if (seconds < 24 * 60 * 60) {
			return (seconds / (60 * 60)) + " h";
		}
		return (seconds / (24 * 60 * 60)) + " g";
	}

	/**
	 * Italian words for the speech engine: "850 metri", "un chilometro", "1,2 chilometri".
	 */
	public static String speakDistance(float metres) {
		int m = Math.round(metres);
		if (m < 1000) {
			return (m == 1) ? "un metro" : m + " metri";
		}
		// tenths of a kilometre
		int tenths = Math.round(metres / 100f);
		if (tenths == 10) {
			return "un chilometro";
		}
		if (tenths % 10 == 0) {
			return (tenths / 10) + " chilometri";
		}
		return String.format(Locale.ITALY, "%.1f chilometri", tenths / 10f);
	}
}
