package biz.velnovia.wa_lib.groups;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A channel of the logged-in user with the user's role in it: the lower the number the more
 * rights (10 admin, 20 author, 40 visitor).
 */
public class Group {
	private int mId;
	private String mTitle;
	private int mRole;
	private boolean mValid;
	/** searched by POI requests; chosen by the user */
	private boolean mSearchIn = true;

	public Group(JSONObject json) throws JSONException {
		mId = json.getInt("id");
		mTitle = json.optString("title", "");
		mRole = json.getInt("role");
		mValid = json.optBoolean("valid", true);
	}

	public int getId() {
		return mId;
	}

	public String getGroupTitle() {
		return mTitle;
	}

	public int getRole() {
		return mRole;
	}

	public boolean isValid() {
		return mValid;
	}

	public boolean isSearchIn() {
		return mSearchIn;
	}

	public void setSearchIn(boolean searchIn) {
		mSearchIn = searchIn;
	}

	/**
	 * True when the user's role gives at least the rights of role.
	 */
	public boolean isMyRole(int role) {
		return mRole <= role;
	}
}
