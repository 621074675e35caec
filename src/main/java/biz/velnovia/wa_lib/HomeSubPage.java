package biz.velnovia.wa_lib;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.wa_lib.service.WalkingAboutServ;

import com.talbetro.httpman.HttpdRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home page (page 0 of the main flipper): connection status, logged-in user, login and
 * registration. The registration runs in two steps: the activity sends the mail-exists check
 * (type 30) after keeping the entered data here; a free address is then registered (type 31)
 * and, when the server accepts it, logged in.
 */
public class HomeSubPage extends SubPage
{
	private TextView mStatusText = null;
	private TextView mUserText = null;

	/** data entered in the login or register dialog */
	private String mUsername = "";
	private String mPassword = "";
	private String mFirstName = "";
	private String mLastName = "";

	public void onCreate(WalkingAboutActivity a)
	{
		super.onCreate(a);

		mStatusText = (TextView) a.findViewById(R.id.HomeStatusText);
		mUserText = (TextView) a.findViewById(R.id.HomeUserText);
		// Their clicks reach onClickListened through the activity's onClick.
		a.findViewById(R.id.HomeLoginButton).setOnClickListener(a);
		a.findViewById(R.id.HomeRegisterButton).setOnClickListener(a);

		Drawable back = a.homeBackGroundDrawable();
		if (back != null)
			((ImageView) a.findViewById(R.id.HomeBackground)).setImageDrawable(back);

		onChangedConnectionStatus(ConnectionServ.NET_OFFLINE);
	}

	public void onServiceConnected()
	{
		super.onServiceConnected();
		onChangedConnectionStatus(mA.getService().getConnectionServ().getStatus());
	}

	/**
	 * Shows the status (one of ConnectionServ.NET_*) and, when logged in, the user's description.
	 */
	public void onChangedConnectionStatus(int status)
	{
		int textid;
		String user = "";

		Log.d("HomeSubPage", "onChangedConnectionStatus " + status);
		switch (status)
		{
		case ConnectionServ.NET_LOGGED_OUT:
			textid = R.string.HomeStatusLoggedOut;
			break;
		case ConnectionServ.NET_LOGGED_IN:
			textid = R.string.HomeStatusLoggedIn;
			if (mA.hasService())
				user = mA.getService().getConnectionServ().getUserDescription();
			break;
		case ConnectionServ.NET_LOGIN_PROGRESS:
			textid = R.string.HomeStatusLoginProgress;
			break;
		default:
			textid = R.string.HomeStatusOffline;
			break;
		}
		mStatusText.setText(textid);
		mUserText.setText(user);
	}

	public void setUsernamePassword(String username, String password)
	{
		mUsername = username;
		mPassword = password;
	}

	public void setFirstLastName(String firstname, String lastname)
	{
		mFirstName = firstname;
		mLastName = lastname;
	}

	public void onClickListened(int parentId, int index)
	{
		if (parentId == R.id.HomeLoginButton)
			mA.myShowDialog(WalkingAboutActivity.DIALOG_LOGIN_USER);
		else if (parentId == R.id.HomeRegisterButton)
			mA.myShowDialog(WalkingAboutActivity.DIALOG_REGISTER_USER);
	}

	/**
	 * Handles the mail-exists check (type 30) and the registration (type 31) replies.
	 */
	public void onHttpRequestReceived(HttpdRequest req, boolean ok)
	{
		switch (req.getOriginType())
		{
		case WalkingAboutServ.REQ_CHECKMAIL:
			onCheckMailReply(req);
			break;
		case WalkingAboutServ.REQ_REGISTER:
			onRegisterReply(req);
			break;
		}
	}

	/**
	 * A taken address stops the registration with a message; a free one is registered.
	 */
	private void onCheckMailReply(HttpdRequest req)
	{
		JSONObject json = req.getJson();
		try
		{
			if (json == null || !json.getString("status").equals("OK"))
				throw new JSONException("check failed");
			if (json.getJSONObject("module").getBoolean("exists"))
				toast(R.string.HomeMailExists);
			else
				sendRegisterRequest();
		}
		catch (JSONException e)
		{
			Log.d("HomeSubPage", "onCheckMailReply ex:" + e.getMessage());
			toast(R.string.HomeRegistrationFailed);
		}
	}

	private void sendRegisterRequest()
	{
		Log.d("HomeSubPage", "sendRegisterRequest mail:" + mUsername);
		HttpdRequest req = new HttpdRequest(
			ConnectionServ.requestUrl("userlogin", "register", "register", null));
		req.addPostParam("firstname", mFirstName);
		req.addPostParam("lastname", mLastName);
		req.addPostParam("mail", mUsername);
		req.addPostParam("password", mPassword);
		req.setOrigin(mA.getRequestOrigin());
		req.setOriginType(WalkingAboutServ.REQ_REGISTER);
		mA.getService().getHttpMan().appendHiRequest(req);
	}

	/**
	 * An accepted registration logs the new user in with the entered mail and password.
	 */
	private void onRegisterReply(HttpdRequest req)
	{
		JSONObject json = req.getJson();
		if (json != null && "OK".equals(json.optString("status")))
		{
			toast(R.string.HomeRegistrationOk);
			mA.execLoginReqWrapper(mUsername, mPassword);
		}
		else
			toast(R.string.HomeRegistrationFailed);
	}

	private void toast(int textid)
	{
		Toast.makeText(mA, mA.getString(textid), Toast.LENGTH_LONG).show();
	}
}
