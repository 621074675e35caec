package biz.velnovia.wa_lib.pois;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A POI category the search can be limited to. new PoiFilter() is "no filter" (id 0).
 */
public class PoiFilter {
	private int mId = 0;
	private String mName = "";

	public PoiFilter() {
	}

	public PoiFilter(JSONObject json) throws JSONException {
		mId = json.getInt("id");
		mName = json.optString("name", "");
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}
}
