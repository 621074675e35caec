package biz.velnovia.wa_lib.mails;

import android.util.Log;

import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.wa_lib.service.WalkingAboutServ;

import com.talbetro.httpman.HttpdRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user's received mails, and the requests of the mail module.
 */
public class MailsList extends ArrayList<Mail> {
	private static final long serialVersionUID = 1L;

	/**
	 * Form POST sending a mail to the user userid; the caller sets origin and type and queues
	 * it. The reply holds the new mail's id (module.id).
	 */
	public static HttpdRequest makeSendRequest(int userid, String subject, String text) {
		HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("mail", "send", "send", null));
		req.addPostParam("to", String.valueOf(userid));
		req.addPostParam("subject", subject);
		req.addPostParam("text", text);
		return req;
	}

	/**
	 * Request of the received mails (type REQ_MAILS); the caller sets the origin and queues it.
	 */
	public static HttpdRequest makeListRequest() {
		HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("mail", "list", null, null));
		req.setOriginType(WalkingAboutServ.REQ_MAILS);
		return req;
	}

	/**
	 * The mails of a list reply; empty when the reply is missing or not OK, and a bad entry
	 * ends the list there.
	 */
	public static MailsList fromJson(JSONObject root) {
		MailsList list = new MailsList();
		if (root == null) {
			return list;
		}
		try {
			if (!"OK".equals(root.optString("status"))) {
				Log.d("MailsList", "fromJson status:" + root.optString("status"));
				return list;
			}
			JSONArray mails = root.getJSONObject("module").getJSONArray("mails");
			for (int i = 0; i < mails.length(); i++) {
				list.add(new Mail(mails.getJSONObject(i)));
			}
		} catch (JSONException e) {
			Log.d("MailsList", "fromJson ex:" + e.getMessage());
		}
		return list;
	}
}
