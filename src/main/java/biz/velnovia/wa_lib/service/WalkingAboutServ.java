package biz.velnovia.wa_lib.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import biz.velnovia.wa_lib.R;
import biz.velnovia.wa_lib.friends.Friend;
import biz.velnovia.wa_lib.groups.Group;
import biz.velnovia.wa_lib.groups.GroupList;
import biz.velnovia.wa_lib.pois.Poi;
import biz.velnovia.wa_lib.pois.PoiFilter;
import biz.velnovia.wa_lib.pois.PoiFilterList;
import biz.velnovia.wa_lib.pois.PoiList;

import com.talbetro.httpman.HttpManager;
import com.talbetro.httpman.HttpdRequest;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service holding the connection to the server, the sensors and the speech engine,
 * and the data shared by the screens: POIs, friends, channels (groups) and POI filters. The
 * screens bind to it and call it directly; it tells them about new data with broadcasts.
 */
public class WalkingAboutServ extends Service {
	/** request types (HttpdRequest origin type) sent with the service's own origin */
	public static final int REQ_POIS = 20;
	public static final int REQ_FRIENDS = 21;
	public static final int REQ_GROUPS = 22;
	public static final int REQ_FILTERS = 23;
	public static final int REQ_POSITION = 24;
	/** request types sent with the origin of a screen, which parses the reply */
	public static final int REQ_CHECKMAIL = 30;
	public static final int REQ_REGISTER = 31;
	public static final int REQ_MAILS = 32;

	private static final String INTENT_POISUPDATED = "biz.velnovia.walking.WA_POIS_UPDATED";
	private static final String EXTRA_FROMVOCALS = "fromVocals";
	private static final String INTENT_FRIENDSUPDATED = "biz.velnovia.walking.WA_FRIENDS_UPDATED";

	/** stored index into R.array.MainDistanceSearchConv, written by the main screen */
	private static final String SELECTED_DISTANCE = "pref_selected_distance";
	public static final int SELECTED_DISTANCE_DEFAULT = 3;

	public class WalkingAboutBinder extends Binder {
		public WalkingAboutServ getService() {
			return WalkingAboutServ.this;
		}
	}

	private final IBinder mBinder = new WalkingAboutBinder();

	private SharedPreferences mPreferences = null;
	private ConnectionServ mConnServ = null;
	private SensorsService mSensorsServ = null;
	private PowerAlarmSub mPowerAlarm = null;
	private TtsServ mTtsServ = null;
	private int mHttpReqOrigin = 0;

	private PoiList mPois = new PoiList();
	private List<Friend> mFriends = new ArrayList<Friend>();
	private boolean mFriendsPending = false;
	private GroupList mGroups = null;
	private PoiFilterList mFilters = new PoiFilterList();
	private int mSelectedFilter = -1;
	private int mSelectedGroup = -1;
	private int[] mFixedGroups = null;

	/** POI search asked for before the first fix, sent when the fix comes */
	private boolean mPoisPending = false;
	private String mPendingSearch = null;
	private int mPendingRadius = 0;
	private int mPendingFilterId = 0;
	private int mPendingFilterMode = 0;
	private boolean mPendingFromVocal = false;

	// -------------------------------------------------------------- life cycle

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d("WalkingAboutServ", "onCreate");
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		mConnServ = new ConnectionServ();
		mConnServ.onCreate(this, mPreferences);
		mHttpReqOrigin = getHttpMan().uniqueRequestOriginator();

		mSensorsServ = new SensorsService();
		mSensorsServ.onCreate(this, SensorsService.LOCATION | SensorsService.ORIENTATION);
		mSensorsServ.onResume();

		mPowerAlarm = new PowerAlarmSub();
		mPowerAlarm.onCreate(this, mPreferences);

		mTtsServ = new TtsServ(this);

		mPreferences.registerOnSharedPreferenceChangeListener(mPrefsListener);

		IntentFilter filter = new IntentFilter();
		filter.addAction(HttpManager.INTENT_REQUESTOK);
		filter.addAction(HttpManager.INTENT_REQUESTKO);
		filter.addAction(ConnectionServ.INTENT_NETCHANGED);
		filter.addAction(SensorsService.INTENT_LOCCHANGED);
		registerReceiver(mReceiver, filter);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("WalkingAboutServ", "onStartCommand id:" + startId);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		Log.d("WalkingAboutServ", "onDestroy");
		unregisterReceiver(mReceiver);
		mPreferences.unregisterOnSharedPreferenceChangeListener(mPrefsListener);
		mSensorsServ.onPause();
		mSensorsServ.onDestroy();
		mPowerAlarm.onDestroy();
		mTtsServ.shutdown();
		// last: it stops the HTTP worker and waits for it
		mConnServ.onDestroy();
		mHttpReqOrigin = 0;
		super.onDestroy();
	}

	// -------------------------------------------------------------- parts

	public ConnectionServ getConnectionServ() {
		return mConnServ;
	}

	public HttpManager getHttpMan() {
		return mConnServ.getHttpMan();
	}

	public SensorsService getSensorsServ() {
		return mSensorsServ;
	}

	public TtsServ getTtsServ() {
		return mTtsServ;
	}

	public boolean hasLocation() {
		return mSensorsServ != null && mSensorsServ.hasLocation();
	}

	/**
	 * A copy of the current fix (callers may change it), null without one.
	 */
	public Location getLocation() {
		if (!hasLocation()) {
			return null;
		}
		return new Location(mSensorsServ.getLocation());
	}

	// -------------------------------------------------------------- POIs

	/**
	 * The POIs of the last search, nearest first.
	 */
	public PoiList getPois() {
		return mPois;
	}

	public PoiFilterList getFilters() {
		return mFilters;
	}

	/**
	 * Index into getFilters(), -1 for none.
	 */
	public int getSelectedFilter() {
		return mSelectedFilter;
	}

	public void setSelectedFilter(int index) {
		mSelectedFilter = (index >= 0 && index < mFilters.size()) ? index : -1;
	}

	/**
	 * A channel always searched besides the user's ones, -1 for none.
	 */
	public void setSelectedGroup(int groupId) {
		mSelectedGroup = groupId;
	}

	/**
	 * Channels always searched besides the user's ones (a customised app's), null for none.
	 */
	public void setFixedGroup(int[] groupIds) {
		mFixedGroups = groupIds;
	}

	/**
	 * Asks the server for the POIs around the current fix; WA_POIS_UPDATED (extra fromVocals)
	 * follows the reply. search null or "" is no text; radius in metres, 0 or less for the
	 * stored search distance; filterMode 0 ignores filterId, 1 uses it, less than 0 uses the
	 * selected filter. Without a fix the search waits for the first one.
	 */
	public void requestUpdatePois(String search, int radius, int filterId, int filterMode, boolean fromVocal) {
		if (!hasLocation()) {
			Log.d("WalkingAboutServ", "requestUpdatePois no fix yet, kept for later");
			mPoisPending = true;
			mPendingSearch = search;
			mPendingRadius = radius;
			mPendingFilterId = filterId;
			mPendingFilterMode = filterMode;
			mPendingFromVocal = fromVocal;
			return;
		}
		mPoisPending = false;

		if (radius <= 0) {
			radius = storedSearchRadius();
		}
		if (filterMode < 0) {
			if (mSelectedFilter >= 0 && mSelectedFilter < mFilters.size()) {
				filterId = mFilters.get(mSelectedFilter).getId();
				filterMode = 1;
			}
			else {
				filterId = new PoiFilter().getId();
				filterMode = 0;
			}
		}

		Location loc = getLocation();
		String extra = String.format(Locale.US, "lat=%.6f&lng=%.6f&dist=%d&filter=%d&fmode=%d",
				loc.getLatitude(), loc.getLongitude(), radius, filterId, filterMode);
		if (search != null && search.trim().length() > 0) {
			extra += "&text=" + Uri.encode(search.trim());
		}
		String groups = searchedGroups();
		if (groups != null) {
			extra += "&groups=" + groups;
		}

		HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("geopoi", "search", null, extra));
		req.setOrigin(mHttpReqOrigin);
		req.setOriginType(REQ_POIS);
		req.setOriginSubType(fromVocal ? 1 : 0);
		getHttpMan().appendHiRequest(req);
		Log.d("WalkingAboutServ", "requestUpdatePois " + extra);
	}

	/**
	 * The search distance chosen in the main screen, in metres.
	 */
	private int storedSearchRadius() {
		int[] conv = getResources().getIntArray(R.array.MainDistanceSearchConv);
		int index = mPreferences.getInt(SELECTED_DISTANCE, SELECTED_DISTANCE_DEFAULT);
		if (index < 0 || index >= conv.length) {
			index = Math.min(SELECTED_DISTANCE_DEFAULT, conv.length - 1);
		}
		return conv[index];
	}

	/**
	 * The groups parameter: null (all channels) unless something limits the search: the user
	 * left some channel out, or fixed or selected channels are set. Then the ids of the user's
	 * searched channels plus the fixed and selected ones ("" searches none).
	 */
	private String searchedGroups() {
		boolean limited = (mGroups != null && !mGroups.isSearchInAll())
				|| (mFixedGroups != null && mFixedGroups.length > 0)
				|| mSelectedGroup != -1;
		if (!limited) {
			return null;
		}
		Set<Integer> ids = new LinkedHashSet<Integer>();
		if (mGroups != null) {
			for (int i = 0; i < mGroups.size(); i++) {
				if (mGroups.get(i).isSearchIn()) {
					ids.add(mGroups.get(i).getId());
				}
			}
		}
		if (mFixedGroups != null) {
			for (int i = 0; i < mFixedGroups.length; i++) {
				ids.add(mFixedGroups[i]);
			}
		}
		if (mSelectedGroup != -1) {
			ids.add(mSelectedGroup);
		}
		StringBuilder sb = new StringBuilder();
		for (Integer id : ids) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(id);
		}
		return sb.toString();
	}

	private void parsePoisReply(HttpdRequest req) {
		JSONObject json = req.getJson();
		if (json == null || !"OK".equals(json.optString("status"))) {
			Log.d("WalkingAboutServ", "parsePoisReply failed err:" + req.getError());
			return;
		}
		PoiList pois = new PoiList();
		try {
			JSONArray arr = json.getJSONObject("module").getJSONArray("pois");
			for (int i = 0; i < arr.length(); i++) {
				pois.add(new Poi(arr.getJSONObject(i)));
			}
		} catch (JSONException e) {
			Log.d("WalkingAboutServ", "parsePoisReply ex:" + e.getMessage());
			return;
		}
		if (hasLocation()) {
			pois.setReference(getLocation(), mSensorsServ.getOrientation());
		}
		// a new list, so screens still showing the old one keep a consistent copy
		mPois = pois;
		boolean fromVocal = req.getOriginSubType() == 1;
		Log.d("WalkingAboutServ", "parsePoisReply pois:" + pois.size() + " fromVocal:" + fromVocal);
		sendBroadcast(new Intent(INTENT_POISUPDATED).putExtra(EXTRA_FROMVOCALS, fromVocal));
	}

	// -------------------------------------------------------------- friends

	/**
	 * The other users of the last friends reply (empty until one comes, and after logout).
	 */
	public List<Friend> getFriends() {
		return mFriends;
	}

	/**
	 * Friends can be asked for (they are the logged-in user's).
	 */
	public boolean isFriendsCacheValid() {
		return mConnServ != null && mConnServ.isLoggedIn();
	}

	/**
	 * Asks the server for the friends; WA_FRIENDS_UPDATED follows the reply. Unless force, no
	 * second request is queued while one is waiting for its reply. Needs a login.
	 */
	public void requestUpdateFriends(boolean force) {
		if (!isFriendsCacheValid()) {
			Log.d("WalkingAboutServ", "requestUpdateFriends not logged in");
			return;
		}
		if (mFriendsPending && !force) {
			return;
		}
		HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("friends", "list", null, null));
		req.setOrigin(mHttpReqOrigin);
		req.setOriginType(REQ_FRIENDS);
		getHttpMan().appendLoRequest(req);
		mFriendsPending = true;
	}

	private void parseFriendsReply(HttpdRequest req) {
		mFriendsPending = false;
		JSONObject json = req.getJson();
		if (json == null || !"OK".equals(json.optString("status"))) {
			Log.d("WalkingAboutServ", "parseFriendsReply failed err:" + req.getError());
			return;
		}
		List<Friend> friends = new ArrayList<Friend>();
		try {
			JSONArray arr = json.getJSONObject("module").getJSONArray("friends");
			for (int i = 0; i < arr.length(); i++) {
				friends.add(new Friend(arr.getJSONObject(i)));
			}
		} catch (JSONException e) {
			Log.d("WalkingAboutServ", "parseFriendsReply ex:" + e.getMessage());
			return;
		}
		mFriends = friends;
		Log.d("WalkingAboutServ", "parseFriendsReply friends:" + friends.size());
		sendBroadcast(new Intent(INTENT_FRIENDSUPDATED));
	}

	// -------------------------------------------------------------- channels, filters

	/**
	 * The logged-in user's channels, null until they are received.
	 */
	public GroupList getGroups() {
		return mGroups;
	}

	private void requestGroupsAndFilters() {
		HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("groups", "list", null, null));
		req.setOrigin(mHttpReqOrigin);
		req.setOriginType(REQ_GROUPS);
		getHttpMan().appendHiRequest(req);

		req = new HttpdRequest(ConnectionServ.requestUrl("geopoi", "filters", null, null));
		req.setOrigin(mHttpReqOrigin);
		req.setOriginType(REQ_FILTERS);
		getHttpMan().appendHiRequest(req);
	}

	private void parseGroupsReply(HttpdRequest req) {
		JSONObject json = req.getJson();
		if (json == null || !"OK".equals(json.optString("status"))) {
			Log.d("WalkingAboutServ", "parseGroupsReply failed err:" + req.getError());
			return;
		}
		GroupList groups = new GroupList();
		try {
			JSONArray arr = json.getJSONObject("module").getJSONArray("groups");
			for (int i = 0; i < arr.length(); i++) {
				Group g = new Group(arr.getJSONObject(i));
				// keep the user's choice for channels already known
				if (mGroups != null) {
					for (int j = 0; j < mGroups.size(); j++) {
						if (mGroups.get(j).getId() == g.getId()) {
							g.setSearchIn(mGroups.get(j).isSearchIn());
						}
					}
				}
				groups.add(g);
			}
		} catch (JSONException e) {
			Log.d("WalkingAboutServ", "parseGroupsReply ex:" + e.getMessage());
			return;
		}
		mGroups = groups;
		Log.d("WalkingAboutServ", "parseGroupsReply groups:" + groups.size());
	}

	private void parseFiltersReply(HttpdRequest req) {
		JSONObject json = req.getJson();
		if (json == null || !"OK".equals(json.optString("status"))) {
			Log.d("WalkingAboutServ", "parseFiltersReply failed err:" + req.getError());
			return;
		}
		PoiFilterList filters = new PoiFilterList();
		try {
			JSONArray arr = json.getJSONObject("module").getJSONArray("filters");
			for (int i = 0; i < arr.length(); i++) {
				filters.add(new PoiFilter(arr.getJSONObject(i)));
			}
		} catch (JSONException e) {
			Log.d("WalkingAboutServ", "parseFiltersReply ex:" + e.getMessage());
			return;
		}
		// the selection stays on the same filter id, if it is still there
		int selectedId = (mSelectedFilter >= 0 && mSelectedFilter < mFilters.size())
				? mFilters.get(mSelectedFilter).getId() : -1;
		mSelectedFilter = -1;
		for (int i = 0; i < filters.size(); i++) {
			if (filters.get(i).getId() == selectedId) {
				mSelectedFilter = i;
			}
		}
		mFilters = filters;
		Log.d("WalkingAboutServ", "parseFiltersReply filters:" + filters.size());
	}

	// -------------------------------------------------------------- registration

	/**
	 * Asks whether mail is already registered (type REQ_CHECKMAIL); the reply (module.exists)
	 * goes to origin, whose owner parses it.
	 */
	public void requestCheckMailExists(String mail, int origin) {
		HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("userlogin", "register", "checkmail",
				"mail=" + Uri.encode(mail)));
		req.setOrigin(origin);
		req.setOriginType(REQ_CHECKMAIL);
		getHttpMan().appendHiRequest(req);
	}

	// -------------------------------------------------------------- tracking

	private boolean isTrackingEnabled() {
		return mPreferences.getBoolean(getString(R.string.PrefsTrackingEnabledKey), false);
	}

	/**
	 * With tracking on and a login, sends the current fix to the server.
	 */
	private void sendPositionIfTracking() {
		if (!isTrackingEnabled() || !mConnServ.isLoggedIn() || !hasLocation()) {
			return;
		}
		Location loc = getLocation();
		long time = (loc.getTime() > 0) ? loc.getTime() / 1000 : System.currentTimeMillis() / 1000;
		String extra = String.format(Locale.US, "lat=%.6f&lng=%.6f&time=%d",
				loc.getLatitude(), loc.getLongitude(), time);
		HttpdRequest req = new HttpdRequest(ConnectionServ.requestUrl("tracking", "position", "set", extra));
		req.setOrigin(mHttpReqOrigin);
		req.setOriginType(REQ_POSITION);
		getHttpMan().appendLoRequest(req);
		Log.d("WalkingAboutServ", "sendPositionIfTracking " + extra);
	}

	private void parsePositionReply(HttpdRequest req) {
		JSONObject json = req.getJson();
		Log.d("WalkingAboutServ", "parsePositionReply saved:"
				+ (json != null && "OK".equals(json.optString("status"))) + " err:" + req.getError());
	}

	// -------------------------------------------------------------- events

	/**
	 * Pops and parses every processed request with the service's origin.
	 */
	private void onHttpRequest() {
		HttpdRequest req;
		while (mHttpReqOrigin != 0 && (req = getHttpMan().popMyFirstProcessedRequest(mHttpReqOrigin)) != null) {
			switch (req.getOriginType()) {
			case REQ_POIS:
				parsePoisReply(req);
				break;
			case REQ_FRIENDS:
				parseFriendsReply(req);
				break;
			case REQ_GROUPS:
				parseGroupsReply(req);
				break;
			case REQ_FILTERS:
				parseFiltersReply(req);
				break;
			case REQ_POSITION:
				parsePositionReply(req);
				break;
			default:
				Log.d("WalkingAboutServ", "onHttpRequest unknown type:" + req.getOriginType());
				break;
			}
		}
	}

	private void onNetStatusChanged(int status) {
		Log.d("WalkingAboutServ", "onNetStatusChanged status:" + status);
		if (status == ConnectionServ.NET_LOGGED_IN) {
			requestGroupsAndFilters();
			sendPositionIfTracking();
		}
		else if (status == ConnectionServ.NET_LOGGED_OUT) {
			mGroups = null;
			mFriendsPending = false;
			if (mFriends.size() > 0) {
				mFriends = new ArrayList<Friend>();
				sendBroadcast(new Intent(INTENT_FRIENDSUPDATED));
			}
		}
	}

	private void onLocationChanged() {
		if (mPoisPending && hasLocation()) {
			requestUpdatePois(mPendingSearch, mPendingRadius, mPendingFilterId, mPendingFilterMode, mPendingFromVocal);
		}
		sendPositionIfTracking();
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (HttpManager.INTENT_REQUESTOK.equals(action) || HttpManager.INTENT_REQUESTKO.equals(action)) {
				onHttpRequest();
			}
			else if (ConnectionServ.INTENT_NETCHANGED.equals(action)) {
				onNetStatusChanged(intent.getIntExtra(ConnectionServ.EXTRA_NET_STATUS, ConnectionServ.NET_OFFLINE));
			}
			else if (SensorsService.INTENT_LOCCHANGED.equals(action)) {
				onLocationChanged();
			}
		}
	};

	/**
	 * Kept in a field: SharedPreferences holds its listeners weakly.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener mPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (key == null) {
				return;
			}
			Log.d("WalkingAboutServ", "onSharedPreferenceChanged " + key);
			if (mPowerAlarm.onChangedPreferences(sharedPreferences, key)) {
				return;
			}
			if (key.equals(getString(R.string.PrefsTrackingEnabledKey))) {
				sendPositionIfTracking();
			}
		}
	};
}
