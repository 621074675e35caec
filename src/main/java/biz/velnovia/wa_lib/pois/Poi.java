package biz.velnovia.wa_lib.pois;

import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import biz.velnovia.wa_lib.groups.Group;
import biz.velnovia.wa_lib.service.ConnectionServ;

import com.google.android.maps.GeoPoint;
import com.talbetro.httpman.HttpManager;
import com.talbetro.httpman.HttpdRequest;
import com.talbetro.utils.Angle;
import com.talbetro.utils.Orientation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A point of interest: what the server tells about it, the images fetched for it and its
 * distance and direction from a reference position.
 */
public class Poi {
	private static final String ATTR_SHORT = "descrbrev";

	private int mId = 0;
	private String mTitle = "";
	private String mDescription = "";
	private String mIcon = "";
	private Location mLocation = null;
	/** attribute name -> value, in the server's order */
	private Map<String, String> mAttributes = new LinkedHashMap<String, String>();
	/** attribute name -> label */
	private Map<String, String> mLabels = new LinkedHashMap<String, String>();

	private int mMainImageId = 0;
	private Bitmap mMainImage = null;
	private boolean mMainImageRequested = false;
	private int[] mImageIds = new int[0];
	private Bitmap[] mImages = new Bitmap[0];
	private Bitmap[] mThumbnails = new Bitmap[0];
	private List<String> mMediaLinks = new ArrayList<String>();

	private boolean mReferenced = false;
	private float mDistanceFromRef = 0f;
	private float mDeltaBearingFromRef = 0f;

	public Poi() {
	}

	/**
	 * Reads a POI object of the search and info replies. Attributes without a value are left
	 * out, so get("next") is null when there is no next POI.
	 */
	public Poi(JSONObject json) throws JSONException {
		mId = json.getInt("id");
		mTitle = json.optString("title", "");
		mDescription = json.optString("descr", "");
		mIcon = json.optString("icon", "");
		if (json.has("lat") && json.has("lng")) {
			Location loc = new Location("poi");
			loc.setLatitude(json.getDouble("lat"));
			loc.setLongitude(json.getDouble("lng"));
			mLocation = loc;
		}
		mMainImageId = json.optInt("mainimage", 0);

		JSONArray images = json.optJSONArray("images");
		if (images != null) {
			mImageIds = new int[images.length()];
			for (int i = 0; i < images.length(); i++) {
				mImageIds[i] = images.getInt(i);
			}
			mImages = new Bitmap[mImageIds.length];
			mThumbnails = new Bitmap[mImageIds.length];
		}

		JSONArray attrs = json.optJSONArray("attributes");
		if (attrs != null) {
			for (int i = 0; i < attrs.length(); i++) {
				JSONObject attr = attrs.getJSONObject(i);
				String name = attr.getString("name");
				String value = attr.isNull("value") ? "" : attr.getString("value");
				if (value.length() > 0) {
					mAttributes.put(name, value);
					mLabels.put(name, attr.optString("label", name));
				}
			}
		}
	}

	public int getId() {
		return mId;
	}
	public void setId(int id) {
		mId = id;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		mTitle = title;
	}
	/**
	 * The short text, kept as attribute descrbrev; "" when there is none.
	 */
	public String getShortDescr() {
		String s = mAttributes.get(ATTR_SHORT);
		return s == null ? "" : s;
	}
	public void setShortDescr(String text) {
		mAttributes.put(ATTR_SHORT, text);
	}
	public String getDescription() {
		return mDescription;
	}
	public void setDescription(String description) {
		mDescription = description;
	}
	public Location getLocation() {
		return mLocation;
	}
	public void setLocation(Location location) {
		mLocation = location;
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
	public Map<String, String> getAttributes() {
		return mAttributes;
	}
	/**
	 * Label of the i-th attribute of getAttributes(), or null past the end.
	 */
	public String getAttributeLabel(int i) {
		Iterator<String> names = mAttributes.keySet().iterator();
		for (int n = 0; names.hasNext(); n++) {
			String name = names.next();
			if (n == i) {
				String label = mLabels.get(name);
				return (label == null || label.length() == 0) ? name : label;
			}
		}
		return null;
	}
	/**
	 * Icon file name given by the server, e.g. "icon_marker.png"; "" when none.
	 */
	public String getPoiIcon() {
		return mIcon;
	}

	/**
	 * Distance and direction from ref. With an orientation the direction is the turn from the
	 * heading (negative left), without it the bearing from north.
	 */
	public void setReference(Location ref, Orientation orientation) {
		if (ref == null || mLocation == null) {
			mReferenced = false;
			return;
		}
		mDistanceFromRef = ref.distanceTo(mLocation);
		float bearing = ref.bearingTo(mLocation);
		if (orientation != null) {
			mDeltaBearingFromRef = Angle.rotation(orientation.getAzimuth(), bearing);
		}
		else {
			mDeltaBearingFromRef = bearing;
		}
		mReferenced = true;
	}
	public boolean getIsReferenced() {
		return mReferenced;
	}
	public float getDistanceFromRef() {
		return mDistanceFromRef;
	}
	public float getDeltaBearingFromRef() {
		return mDeltaBearingFromRef;
	}

	public boolean hasMainImage() {
		return mMainImage != null;
	}
	public Bitmap getMainImage() {
		return mMainImage;
	}
	public void setMainImage(Bitmap image) {
		mMainImage = image;
	}
	public int getMainImageId() {
		return mMainImageId;
	}
	/**
	 * Queues (low priority) the main image scaled to w x h, type 12 with this POI's id as
	 * sub-type. Sent once per POI and only when it has a main image.
	 */
	public void makeMainImageRequest(HttpManager man, int origin, int w, int h) {
		if (mMainImageId <= 0 || mMainImageRequested) {
			return;
		}
		HttpdRequest req = new HttpdRequest(ConnectionServ.requestNewImageUrl(mMainImageId, w, h), 2);
		req.setOrigin(origin);
		req.setOriginType(12);
		req.setOriginSubType(mId);
		man.appendLoRequest(req);
		mMainImageRequested = true;
	}

	public int getImagesCount() {
		return mImageIds.length;
	}
	public Bitmap getImage(int i) {
		return (i >= 0 && i < mImages.length) ? mImages[i] : null;
	}
	public void setImage(int i, Bitmap image) {
		if (i >= 0 && i < mImages.length) {
			mImages[i] = image;
		}
	}
	/**
	 * Request (not queued) for the i-th full image, type 14 with sub-type i; null past the end.
	 */
	public HttpdRequest makeImageRequest(int i) {
		if (i < 0 || i >= mImageIds.length) {
			return null;
		}
		HttpdRequest req = new HttpdRequest(ConnectionServ.requestOriginalImageUrl(mImageIds[i]), 2);
		req.setOriginType(14);
		req.setOriginSubType(i);
		return req;
	}
	public int getImageThumbnailCount() {
		return mImageIds.length;
	}
	public void setImageThumbnail(int i, Bitmap image) {
		if (i >= 0 && i < mThumbnails.length) {
			mThumbnails[i] = image;
		}
	}
	/**
	 * Request (not queued) for the i-th thumbnail, 96 pixels wide, type 13 with sub-type i;
	 * null past the end.
	 */
	public HttpdRequest makeImageThumbnailRequest(int i) {
		if (i < 0 || i >= mImageIds.length) {
			return null;
		}
		HttpdRequest req = new HttpdRequest(ConnectionServ.requestImageThumbUrl(mImageIds[i], 96), 2);
		req.setOriginType(13);
		req.setOriginSubType(i);
		return req;
	}
	/**
	 * The thumbnails array itself (not a copy): slots fill in as setImageThumbnail is called.
	 */
	public Bitmap[] getImageThumbnailsArray() {
		return mThumbnails;
	}

	/**
	 * Queues (low priority) the request for the POI's media, type 15.
	 */
	public void makeMediaLinksRequest(HttpManager man, int origin) {
		HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("geopoi", "media", null, "d1=" + mId));
		req.setOrigin(origin);
		req.setOriginType(15);
		man.appendLoRequest(req);
	}
	/**
	 * Reads the media reply into links to the media files.
	 */
	public void fromJsonMedia(JSONObject root) throws JSONException {
		JSONArray media = root.getJSONObject("module").getJSONArray("media");
		mMediaLinks.clear();
		for (int i = 0; i < media.length(); i++) {
			mMediaLinks.add(ConnectionServ.requestMediaUrl(media.getJSONObject(i).getInt("id")));
		}
		Log.d("Poi", "fromJsonMedia poi:" + mId + " media:" + mMediaLinks.size());
	}
	public List<String> getMediaLinks() {
		return mMediaLinks;
	}

	/**
	 * Queues (high priority) the insertion of this POI in the group's channel, type 16; the
	 * reply holds the new id (module.idPoi).
	 */
	public void makeInsertPoiRequest(Group group, HttpManager man, int origin) {
		HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("geopoi", "insert", "insert", null));
		req.addPostParam("title", mTitle);
		req.addPostParam("descrbrev", getShortDescr());
		req.addPostParam("descr", mDescription);
		if (mLocation != null) {
			req.addPostParam("lat", String.valueOf(mLocation.getLatitude()));
			req.addPostParam("lng", String.valueOf(mLocation.getLongitude()));
		}
		req.addPostParam("group", String.valueOf(group.getId()));
		req.setOrigin(origin);
		req.setOriginType(16);
		man.appendHiRequest(req);
	}
}
