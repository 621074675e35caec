/*
 * Extends the shared library activity, overriding one hook to return this app's logo_big drawable
 * resource.
 */
package com.velnovia.wa.walkingabout;

import android.graphics.drawable.Drawable;

import biz.velnovia.wa_lib.WalkingAboutActivity;

public class WalkingActivity extends WalkingAboutActivity {

	@Override
	public Drawable homeBackGroundDrawable() {
		return getResources().getDrawable(R.drawable.logo_big);
	}

}
