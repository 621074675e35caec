package biz.velnovia.wa_lib.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import biz.velnovia.wa_lib.R;

import com.talbetro.httpman.HttpManager;
import com.talbetro.httpman.HttpdRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionServ {

	// -------------------------------------------------------

	public static final int NET_OFFLINE = 0;
	public static final int NET_LOGGED_OUT = 1;
	public static final int NET_LOGGED_IN = 2;
	public static final int NET_LOGIN_PROGRESS = 3;
	// ----------------------------------------------- intents sent in to app

	/**
	 * Intent to indicate that net status has changed See
	 * getStatus(), EXTRA_NET_STATUS
	 */
	public static final String INTENT_NETCHANGED = "biz.velnovia.walking.WA_NET_CHANGED";
	/** extra of above Intent */
	public static final String EXTRA_NET_STATUS = "E_NETSTATUS";

	/**
	 * Intent to indicate that login to server failed: the user credentials
	 * were refused, or no valid reply came
	 */
	public static final String INTENT_LOGINKO = "biz.velnovia.walking.WA_LOGIN_KO";

	public static final String INTENT_REGISTRATION = "biz.velnovia.walking.WA_REGISTRATION";
	
	
	
	public static final String API_URL = "http://api.tours.example";	

	public static final String API_JSON_URL = API_URL + "/index.php";	
	
	public static final String SERVER_URL = "http://dev.tours.example";	

	public static final String JSON_URL = SERVER_URL + "/index.ajax.php";
	public static final String IMAGE_URL = SERVER_URL + "/image.php";
	public static final String ORIG_IMAGE_URL = SERVER_URL + "/image2.php";
	public static final String MEDIA_URL = SERVER_URL + "/media.php";
	public static final String MEDIAUP_URL = SERVER_URL
			+ "/mediaup.php";

	// -------------------------------------------------------------

	private ConnectivityManager mConnMan = null;
	private HttpManager mHttpMan = new HttpManager();
	private int mHttpReqOrigin = 0;
	WalkingAboutServ mService = null;
	SharedPreferences mPreferences = null;
	private String mUserLogin = "";
	private String mUserPasswd = "";
	private int mUserId = -1;
	private String mUserPin = "";
	private String mUserDescr = "";
	private int mNetStatus = NET_OFFLINE;

	public int getStatus() {
		return mNetStatus;
	}

	public boolean isLoggedIn() {
		return mNetStatus == NET_LOGGED_IN;
	}

	public int getUserId() {
		return mUserId;
	}

	public String getUserDescription() {
		return mUserDescr;
	}

	public HttpManager getHttpMan() {
		return mHttpMan;
	}
	
	public String getPrefUsername()
	{
		return mPreferences.getString(
				mService.getString(R.string.PrefsNetworkLoginKey), "");
	}
	
	public String getPrefPassword()
	{
		return mPreferences.getString(
				mService.getString(R.string.PrefsNetworkPasswordKey), "");
	}
	
	/**
	 * remove shared preferences
	 */
	public void clearCredentials() 
	{
		authValuesChanged("","");	
	}
	
	/**
	 * run-once post creation init (should be called from service onCreate() )
	 * 
	 * @param ctx
	 * @param pref
	 */
	public void onCreate(WalkingAboutServ ctx, SharedPreferences pref) {
		mService = ctx;
		mPreferences = pref;
		mService.registerReceiver(mIntentReceiver, new IntentFilter(
				"com.talbetro.HTTP_REQUEST_OK"));
		mService.registerReceiver(mIntentReceiver, new IntentFilter(
				"com.talbetro.HTTP_REQUEST_KO"));
		mHttpReqOrigin = mHttpMan.uniqueRequestOriginator();
		mHttpMan.setContext(ctx);
		mHttpMan.startThread();
		// get the most stupid classic way to retrieve connection status
		mConnMan = ((ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		ctx.registerReceiver(mIntentReceiver, new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION));

		// check online status
		boolean noconn = (mConnMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null &&
			 mConnMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) == false;
		noconn = noconn && (mConnMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null &&
			 mConnMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) == false;
		// init the status
		if (noconn == false)
		{
			mNetStatus = NET_LOGGED_OUT;
		}
		tryExecLoginReq();
	}

	/**
	 * run-once post destruction cleanup should be called from service
	 * onDestroy()
	 */
	public void onDestroy() {
		mService.unregisterReceiver(mIntentReceiver);
		mHttpReqOrigin = 0;
		mHttpMan.stopThread();
	}

	/** parse credential from preferences & eventually request login */
	public void tryExecLoginReq() 
	{
		mUserLogin = getPrefUsername();
		mUserPasswd = getPrefPassword();
		if (mUserLogin.length()>0 && mUserPasswd.length()>0) 
		{
			if (mNetStatus == NET_LOGGED_OUT)
			{
				execLoginReq(mUserLogin, mUserPasswd);
			}
		}
	}
	
	/** execute the login request */
	public void execLoginReq(String user, String pass) {
		mUserLogin = user;
		mUserPasswd = pass;
		changeNetStatus(NET_LOGIN_PROGRESS);
		
		// ask for server login (the credentials go in the POST body)
		HttpdRequest req = new HttpdRequest(requestUrl("userlogin", "login", "login", null));
		req.addPostParam("username", user);
		req.addPostParam("password", pass);
		req.setOrigin(mHttpReqOrigin);
    	req.setOriginType(1);
		mHttpMan.appendHiRequest(req);
		
		// ask for api login
		HttpdRequest req2 = new HttpdRequest(requestApiUrl("user/login", null));
		req2.addPostParam("user", user);
		req2.addPostParam("pass", pass);
		req2.setOrigin(mHttpReqOrigin);
		req2.setOriginType(2);
		mHttpMan.appendHiRequest(req2);

		authValuesChanged(user, pass);
		
		
	}

	// --------------------------------------------------- parsing stuff

	private void parseLoginReply(HttpdRequest req) 
	{
		mUserId = -1;
		Log.d("ConnectionServ", "parseLoginReply");

		JSONObject json = req.getJson();
		if (json != null) {
			try {
				String resStat = json.getString("status");
				if (resStat.equals("OK")) {
					mUserId = json.getJSONObject("module").getInt("userid");
					Log.d("ConnectionServ", "parseLoginReply UserId " + mUserId);
					if (mUserId <= 1) 
					{
						mUserId = -1;  // not logged
					} else {
						if (json.getJSONObject("module").isNull("userpin") == false) 
							{
							mUserPin = json.getJSONObject("module").getString("userpin");
							Log.d("ConnectionServ", "parseLoginReply Pin " + mUserPin);
							}
						if (json.getJSONObject("module").isNull("usertxt") == false) 
							{
							mUserDescr = json.getJSONObject("module").getString("usertxt");
							Log.d("ConnectionServ", "parseLoginReply Name " + mUserDescr);
							}
						changeNetStatus(NET_LOGGED_IN);
					}
				}else{
					changeNetStatus(NET_LOGGED_OUT);
				}		

			} catch (JSONException je) {
				Log.d("ConnectionServ", "parseLoginReply Json ex " + je.getMessage());
			}
		}
		// handle failed login (also a failed request or a reply that is not JSON)
		if (mUserId == -1)
		{
			changeNetStatus(NET_LOGGED_OUT);
			mService.sendBroadcast(new Intent(INTENT_LOGINKO));
			Log.d("ConnectionServ", "parseLoginReply login failed");
		}
	}

	// -------------------------------------------------------- notifications

	/**
	 * callback on request completion, it pops the processed requests that are
	 * mine and handles the login replies
	 */
	private void onHttpRequest(int origin, boolean status) {
		HttpdRequest req = null;
		do {
			req = mHttpMan.popMyFirstProcessedRequest(mHttpReqOrigin);
			if (req == null) {
				return;
			}
			switch (req.getOriginType()) {
			case 1:
				parseLoginReply(req);
				break;
			
			}
		} while (true);
	}

	/** set & broadcast the new network status to all interested parties */
	private void changeNetStatus(int status) {
		mNetStatus = status;
		mService.sendBroadcast(new Intent(INTENT_NETCHANGED).putExtra(
				EXTRA_NET_STATUS, mNetStatus));
		
	}

	/**
	 * called for BOTH connectivity and data state changes, just to keep track
	 * the network connection status
	 */
	private void onConnectivityChanged(Intent intent) {
		// is there network ?
		boolean noConn = intent.getBooleanExtra(
				ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		Log.d("SrvServer", "onConnectivityChanged noconn=" + noConn);
		// if network is up from nowhere
		if (mNetStatus == NET_OFFLINE && noConn == false) {
			// change status to LOGGED OUT
			mNetStatus = NET_LOGGED_OUT;
			mService.sendBroadcast(new Intent(INTENT_NETCHANGED).putExtra(
					EXTRA_NET_STATUS, mNetStatus));
			// try a login request with the saved credentials
			tryExecLoginReq();
		}
		// if network is down from anywhere
		if (mNetStatus != NET_OFFLINE && noConn) {
			// change status to OFFLINE
			mNetStatus = NET_OFFLINE;
			mService.sendBroadcast(new Intent(INTENT_NETCHANGED).putExtra(
					EXTRA_NET_STATUS, mNetStatus));
		}
	}

	/** handle auth value changes */
	private void authValuesChanged(String user, String pass) {
		SharedPreferences.Editor edit = mPreferences.edit();
		boolean changed = false;
		String currUser = mPreferences.getString(
				mService.getString(R.string.PrefsNetworkLoginKey), "");
		if (currUser.equals(user) == false) {
			edit.putString(mService.getString(R.string.PrefsNetworkLoginKey),
					user);
			changed = true;
		}
		String currPass = mPreferences.getString(
				mService.getString(R.string.PrefsNetworkPasswordKey), "");
		if (currPass.equals(pass) == false) {
			edit.putString(mService.getString(R.string.PrefsNetworkPasswordKey),
					pass);
			changed = true;
		}
		Log.d("ConnectionServ", "authValuesChanged u:" + user + " c:" + changed);
		if (changed) {
			changed = edit.commit();
		}
		Log.d("ConnectionServ", "authValuesChanged u:" + user + " c:" + changed);
	}

	/** receive http request results and connectivity changes */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.talbetro.HTTP_REQUEST_OK")) {
				Bundle extras = intent.getExtras();
				onHttpRequest(extras.getInt("E_ORIGIN"), true);
			}
			if (action.equals("com.talbetro.HTTP_REQUEST_KO")) {
				Bundle extras = intent.getExtras();
				onHttpRequest(extras.getInt("E_ORIGIN"), false);
			}
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				onConnectivityChanged(intent);
			}
		}
	};

	
	// -------------------------------------------- helper methods

	
	/** this will return a new serve url */
	public static String requestImageThumbUrl(int id, int width) {
		return String.format("%s?im=%d&w=%d", ConnectionServ.IMAGE_URL, id, width);
	}
	
	public static String requestNewImageUrl(int id, int width, int height) {
		return String.format("%s?r=image/thumb&w=%d&h=%d&id=%d", ConnectionServ.API_JSON_URL, width, height, id);
	}
	
	/** this will return a new serve url */
	public static String requestImageUrl(int id) {
		return String.format("%s?id=%d", ConnectionServ.IMAGE_URL, id);
	}
	
	/** this will return a new serve url for the original*/
	public static String requestOriginalImageUrl(int id) {
		return String.format("%s?id=%d", ConnectionServ.ORIG_IMAGE_URL, id);
	}
	
	/** this will return a new serve url for mp3 */
	public static String requestMediaUrl(int id) {
		return String.format("%s?id=%d", ConnectionServ.MEDIA_URL, id);
	}
	
	/**
	 * produces an encoded url starting from module and page
	 * 
	 * @param module
	 * @param page
	 * @param action
	 * @param extra
	 * @return
	 */
	public static String requestUrl(String module, String page, String action,
			String extra) {
		String url = String.format("%s?m=%s&p=%s", ConnectionServ.JSON_URL, module,
				page);
		if (action != null) {
			url += String.format("&a=%s", action);
		}
		if (extra != null) {
			url += String.format("&%s", extra);
		}
		return url;
	}
	
	public static String requestApiUrl(String route, String extra) {
		String url = String.format("%s?r=api/%s", ConnectionServ.API_JSON_URL, route);
		if (extra != null) {
			url += String.format("&%s", extra);
		}
		return url;
	}
	
	


}
