/*
 * Application subclass whose startup only runs the library application's onCreate.
 */
package com.velnovia.wa.walkingabout;

import biz.velnovia.wa_lib.WalkingAboutApp;

/**
 * Custom Application class.
 */
public class WalkingApp extends WalkingAboutApp {

	@Override
	public void onCreate() {
		// Android requires this super call; omitting it throws at startup.
		super.onCreate();

	}
}
