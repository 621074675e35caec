package biz.velnovia.wa_lib.friends;

import android.graphics.Bitmap;
import android.location.Location;

import com.google.android.maps.GeoPoint;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Another user as the friends reply tells it: name, status and, when the user ever sent one,
 * the last position with its time. Ordered by distance (setDistanceFrom), unknown ones last.
 */
public class Friend implements Comparable<Friend> {
	private int mId;
	private String mName;
	private int mStatus;
	private Location mLocation = null;
	/** unix seconds of the position, 0 without one */
	private int mLocationTime = 0;
	private float mDistance = Float.MAX_VALUE;

	public Friend(JSONObject json) throws JSONException {
		mId = json.getInt("id");
		mName = json.optString("name", "");
		mStatus = json.optInt("status", 0);
		if (json.has("lat") && json.has("lng") && !json.isNull("lat") && !json.isNull("lng")) {
			mLocationTime = json.optInt("time", 0);
			mLocation = new Location("friend");
			mLocation.setLatitude(json.getDouble("lat"));
			mLocation.setLongitude(json.getDouble("lng"));
			mLocation.setTime(mLocationTime * 1000L);
		}
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Status 1 is a user sharing the position, 0 one who is not; verbose gives the long words.
	 */
	public String getStatusString(boolean verbose) {
		if (mStatus == 1) {
			return verbose ? "in linea" : "on";
		}
		return verbose ? "non in linea" : "off";
	}

	/**
	 * The user's picture: the server sends none, so the list and the map use the default icon.
	 */
	public Bitmap getIcon() {
		return null;
	}

	/**
	 * The stored position, null without one.
	 */
	public Location getLocation() {
		return getLocation(false);
	}

	/**
	 * With copy a new Location the caller may change, else the stored one; null without one.
	 */
	public Location getLocation(boolean copy) {
		if (mLocation == null) {
			return null;
		}
		return copy ? new Location(mLocation) : mLocation;
	}

	public int getLocationTime() {
		return mLocationTime;
	}

	public boolean hasLocation() {
		return mLocation != null;
	}

	public void setDistanceFrom(float metres) {
		mDistance = metres;
	}

	/**
	 * The position for the map, null without one.
	 */
	public GeoPoint getGeoPoint() {
		if (mLocation == null) {
			return null;
		}
		return new GeoPoint((int) Math.round(mLocation.getLatitude() * 1E6),
				(int) Math.round(mLocation.getLongitude() * 1E6));
	}

	@Override
	public int compareTo(Friend other) {
		return Float.compare(mDistance, other.mDistance);
	}
}
