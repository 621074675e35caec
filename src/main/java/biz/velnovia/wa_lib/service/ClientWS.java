/*
 * Sends a file to a URL as a one-part multipart/form-data POST when the device has an active
 * network, then logs the server reply line by line. isOnline supplies that network check, and when
 * it fails the user sees a "Connection error" toast instead. uploadPhoto returns null on every
 * path, so the outcome shows only in the log.
 */
package biz.velnovia.wa_lib.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ClientWS {

	private static final String EOL = "\r\n";

	
	
	public static String uploadPhoto(File uploadedFile ,URL apiUrl, Context ctx) {


		if (isOnline(ctx)) {

			
			try {
				HttpURLConnection conn = null;
				String boundary = "*****";
	
				DataOutputStream dos;
				FileInputStream fileInputStream = null;

				try{
					fileInputStream = new FileInputStream(uploadedFile);
				
					conn = (HttpURLConnection) apiUrl.openConnection();
		
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");
		
					conn.setRequestProperty("Connection", "Keep-Alive");
		
					// The same boundary must frame the part below: the part opens with "--" plus
					// the boundary, and the body ends with "--", the boundary and "--".
					conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);

					dos = new DataOutputStream(conn.getOutputStream());
					String twoHyphens = "--";
					
					dos.writeBytes(twoHyphens + boundary + EOL);
					dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + uploadedFile.getName() + "\"" + EOL);
					dos.writeBytes(EOL);
					// Copies the file in chunks of at most 1 MiB (1024 * 1024 bytes), each sized
					// by what the stream reports as available; the loop stops once a read returns
					// 0 or -1.
					int bytesAvailable = fileInputStream.available();

					int maxBufferSize = 1024 * 1024;
	
					int bufferSize = Math.min(bytesAvailable, maxBufferSize);
					byte bufForRead[] = new byte[bufferSize];
					int bytesRead = fileInputStream.read(bufForRead, 0, bufferSize);
	
					while (bytesRead > 0)
					{
	
						dos.write(bufForRead, 0, bytesRead);
	
						bytesAvailable = fileInputStream.available();
						bufferSize = Math.min(bytesAvailable, maxBufferSize);
	
						bytesRead = fileInputStream.read(bufForRead, 0, bufferSize);
						}
					dos.writeBytes(EOL);
					dos.writeBytes(twoHyphens + boundary + twoHyphens + EOL);
					fileInputStream.close();
	
					dos.flush();
					dos.close();
				}catch(IOException ioe){
					
    			
			        // A failure while sending closes the file and connection and returns before
			        // any reply is read.
			        Log.e("HttpUpload", "doFileUpload: "  + ioe.getMessage(), ioe);
			        // the file was not sent: no response to read
			        if (fileInputStream != null) fileInputStream.close();
			        if (conn != null) conn.disconnect();
			        return null;
				}
	
	
					//------------------ read the SERVER RESPONSE
				try {

					// Reading the input stream is what completes the request; each reply line is
					// only logged.
					DataInputStream inStream = new DataInputStream(conn.getInputStream());
					String str;


					while ((str = inStream.readLine()) != null)
								{
						Log.e("Debug", "Server Response " +str);
	
					}
	
	
					inStream.close();
					
	
				} catch (IOException ioex) {
					Log.e("Debug", "error: " + ioex.getMessage(), ioex);
				}
	
	
				}catch (Exception e) {
				// Any other exception, including one thrown by the closes in the handler above,
				// ends up here and is only logged.
				Log.e(e.getMessage(), "xxx");
				}
		}else {
			Toast.makeText(ctx, "Connection error", Toast.LENGTH_LONG).show();
			
		}
		return null;
		
	}


	
	/**
	 * Counts as online only when there is an active network that is connected or connecting; no
	 * active network means offline.
	 */
	public static boolean isOnline(Context ctx) {
	  ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	  NetworkInfo netInfo = cm.getActiveNetworkInfo();
	  if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	    return true;
	  }
	  return false;
	}
	
}
