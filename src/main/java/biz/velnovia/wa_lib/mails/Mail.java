/*
 * Holds one mail from an entry of the mail list reply; the mail page takes its sender id as the
 * addressee when the user answers it.
 */
package biz.velnovia.wa_lib.mails;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A mail received by the logged-in user.
 */
public class Mail {
	private int mId;
	private int mSenderId;
	private String mSender;
	private String mSubject;
	private String mText;

	public Mail(JSONObject json) throws JSONException {
		// Only the id is required: a missing or non-numeric id throws JSONException, which stops
		// MailsList.fromJson at this entry.
		mId = json.getInt("id");
		// A missing sender id becomes 0, and a missing sender, subject or text becomes "".
		mSenderId = json.optInt("from", 0);
		mSender = json.optString("sender", "");
		mSubject = json.optString("subject", "");
		mText = json.optString("text", "");
	}

	public int getId() {
		return mId;
	}

	public int getSenderId() {
		return mSenderId;
	}

	public String getSender() {
		return mSender;
	}

	public String getSubject() {
		return mSubject;
	}

	public String getText() {
		return mText;
	}
}
