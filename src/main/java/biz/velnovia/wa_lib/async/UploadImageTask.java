/*
 * Background task that uploads one image file to a destination URL through ClientWS.uploadPhoto;
 * the parameters passed to execute are ignored.
 */
package biz.velnovia.wa_lib.async;

import android.content.Context;
import android.os.AsyncTask;

import biz.velnovia.wa_lib.service.ClientWS;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class UploadImageTask extends AsyncTask<String, Void, File>
{
	private File file;
	private String destination;
	private Context context;
	
	public UploadImageTask(File f, String d, Context c)
	{
		file = f;
		destination = d;
		context = c;
	}
	
	@Override
	protected File doInBackground(String... path)
	{	
		try
		{
			// A malformed destination only prints a stack trace and skips the upload. The file is
			// returned either way, and onPostExecute ignores it.
			URL url = new URL(destination);
			ClientWS.uploadPhoto(file, url, context);
		}
		catch (MalformedURLException e)
		{
			e.printStackTrace();
		}
	
		return file;
	}
	
	@Override
	protected void onPostExecute(File result)
	{
		// do nothing here
	}
}
