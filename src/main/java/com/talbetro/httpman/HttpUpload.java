package com.talbetro.httpman;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpUpload {
	private static final String EOL = "\r\n";

	private volatile boolean mIsRunning = false;
	private URL mDestination;
	private File mFileToUpload;
	
	public boolean isRunning() {
		return this.mIsRunning;
	}

	/**
	 * Uploads the file and URL stored by doThreadedFileUpload, which must be set before start.
	 */
	Thread mThread = new Thread() {
		public void run() {
			Log.d("HttpUpload", "doFileUpload.thread statrted");
			doFileUpload(mFileToUpload, mDestination);
			mIsRunning = false;
			Log.d("HttpUpload", "doFileUpload.thread stopped");
			
		}
	};

	public boolean doThreadedFileUpload(String filetoupload, String destination) {
		boolean result = false;
		if (!this.mIsRunning) {
			try {
				mFileToUpload = new File(filetoupload);
				mDestination = new URL(destination);
				mIsRunning = true;
				new Thread(mThread).start(); // a Thread starts once only: each upload runs it in a new one
				result = true; 
			} catch (MalformedURLException e) {
				Log.e("HttpUpload", "doThreadedFileUpload: ex:" +  e.getMessage());
			}
		}
		return result;
	}	
	public static boolean doFileUpload( String filetoupload, String destination) {
		boolean result = false;
		try {
			result = doFileUpload(new File(filetoupload), new URL(destination));
		} catch (MalformedURLException e) {
			Log.e("HttpUpload", "doFileUpload: ex:" +  e.getMessage());
		}
		return result;
	}
	/**
	 * Sends one multipart part named "uploadedfile" with the boundary "*****". The closing
	 * boundary gets two extra hyphens. I/O errors are logged, not thrown: the result is false
	 * when the file was not sent or no response could be read.
	 */
	public static boolean doFileUpload(File filetoupload, URL url) {

		boolean result = false;
		HttpURLConnection conn = null;
		FileInputStream fileInputStream = null;
		String twoHyphens = "--";
		String boundary = "*****";
		int bytesRead, bytesAvailable, bufferSize, bufferMaxSize = 1024 * 1024;
		try	{
			fileInputStream = new FileInputStream(filetoupload);
			// Open a HTTP connection to the URL
			conn = (HttpURLConnection) url.openConnection();
			// Allow Inputs
			conn.setDoInput(true);
			// Allow Outputs
			conn.setDoOutput(true);
			// Don't use a cached copy.
			conn.setUseCaches(false);
			// Use a post method.
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

			dos.writeBytes( twoHyphens + boundary + EOL);
			dos.writeBytes( "Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + filetoupload.getName() + "\"" + EOL);
			dos.writeBytes(EOL);

			// create a buffer of maximum size
			bytesAvailable = fileInputStream.available();
			// Each chunk is capped at 1 MiB (1048576 bytes), sized from the stream's available()
			// estimate.
			bufferSize = Math.min(bytesAvailable, bufferMaxSize);
			byte[] buffer = new byte[bufferSize];

			// read file and write it into form... 

			bytesRead = fileInputStream.read(buffer, 0, bufferSize); 
			while (bytesRead > 0) {
				dos.write(buffer, 0, bytesRead);
				bufferSize = Math.min(fileInputStream.available(), bufferMaxSize);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			}			

			// send multipart form data necesssary after file data
			dos.writeBytes(EOL);
			dos.writeBytes(twoHyphens + boundary + twoHyphens + EOL);

			// close streams
			fileInputStream.close();
			dos.flush();
			dos.close();									
			result = true;
		} catch (IOException e) {
			Log.e("HttpUpload", "doFileUpload: " + e.getMessage(), e);
		}

		// the file was not sent (e.g. it could not be read, or the connection failed)
		if (!result) {
			try {
				if (fileInputStream != null) fileInputStream.close();
			} catch (IOException e) {
				Log.e("HttpUpload", "doFileUpload: " + e.getMessage(), e);
			}
			if (conn != null) conn.disconnect();
			return false;
		}

		// Reading the input stream fetches the server response, and each line is logged.
		try	{
			// DEBUG CODE
			DataInputStream inStream = new DataInputStream ( conn.getInputStream() );
			String str;

			while (( str = inStream.readLine()) != null) {
				Log.e("Debug","Server Response "+str);
			}
			inStream.close();
		} catch (IOException e) {
			Log.e("Debug", "error: " + e.getMessage(), e);
			result = false;
		}		
		return result;
	}
}
