package com.talbetro.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talbetro.httpclient.R;

/**
 * Application update screen: shows the name of the application package to get and a button that
 * opens its download address, E_APKURL + E_APKNAME + ".apk". Without those extras there is
 * nothing to update and the button is disabled.
 */
public class AppUpdateActivity extends Activity implements View.OnClickListener
{
	private static final String E_APKURL = "E_APKURL";
	private static final String E_APKNAME = "E_APKNAME";

	private String mApkUrl = null;
	private String mApkName = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.update);

		mApkUrl = getIntent().getStringExtra(E_APKURL);
		mApkName = getIntent().getStringExtra(E_APKNAME);
		Log.d("AppUpdateActivity", "onCreate url:" + mApkUrl + " name:" + mApkName);

		((TextView) findViewById(R.id.UpAppApplicationName)).setText(
			getString(R.string.UpAppTextAppName, mApkName == null ? "" : mApkName));

		Button action = (Button) findViewById(R.id.UpAppActionButton);
		if (mApkUrl != null && mApkName != null)
		{
			action.setText(R.string.UpAppActionButtonUpdate);
			action.setOnClickListener(this);
		}
		else
		{
			action.setText(R.string.UpAppActionButtonNoup);
			action.setEnabled(false);
		}
	}

	/**
	 * Opens the package address, so the browser downloads it and the system offers to install it.
	 */
	public void onClick(View v)
	{
		Uri uri = Uri.parse(mApkUrl + mApkName + ".apk");
		Log.d("AppUpdateActivity", "onClick " + uri);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}
