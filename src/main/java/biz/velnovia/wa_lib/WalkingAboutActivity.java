/*
 * Runs the main screen: a tabbed view flipper holding home, map, POI list, friends and mail pages,
 * driven by a bound local service and by the broadcasts that service sends. Once the binding comes
 * up, mService and a unique HTTP origin id are set, and the three sub pages are told. Each HTTP
 * reply broadcast makes onHttpRequestReceived pop every finished request with that origin and pass
 * it to the sub pages before the activity handles POI image and POI info replies itself. A
 * self-rescheduling handler timer polls friends and turns the direction arrow. Voice commands
 * arrive through onActivityResult, are matched by keyword tests, answered with TextToSpeech, and
 * listening is restarted from a background thread.
 */
package biz.velnovia.wa_lib;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import biz.velnovia.wa_lib.friends.Friend;
import biz.velnovia.wa_lib.friends.FriendsAdapter;
import biz.velnovia.wa_lib.friends.FriendsOverlay;
import biz.velnovia.wa_lib.groups.Group;
import biz.velnovia.wa_lib.groups.GroupList;
import biz.velnovia.wa_lib.mails.Mail;
import biz.velnovia.wa_lib.mails.MailsList;
import biz.velnovia.wa_lib.pois.Poi;
import biz.velnovia.wa_lib.pois.PoiFilter;
import biz.velnovia.wa_lib.pois.PoiFilterList;
import biz.velnovia.wa_lib.pois.PoiList;
import biz.velnovia.wa_lib.pois.PoisOverlay;
import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.wa_lib.service.Costants;
import biz.velnovia.wa_lib.service.SpeechManager;
import biz.velnovia.wa_lib.service.WalkingAboutServ;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.talbetro.httpman.HttpdRequest;
import com.talbetro.utils.Angle;
import com.talbetro.utils.AppUpdateActivity;
import com.talbetro.utils.Orientation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WalkingAbout main View Activity
 */
public class WalkingAboutActivity extends MapActivity implements  View.OnTouchListener, View.OnClickListener, SearchView.OnQueryTextListener, ActionBar.TabListener {
	
	/**
	 * Stays null until onServiceConnected and is set back to null on disconnect. Most handlers,
	 * such as refreshPois, onPoisUpdated and menuEventAddPoi, call it without a check, so they
	 * need the binding to be up.
	 */
	WalkingAboutServ mService = null;
	
	/** deepest request active */
	private int mHttpReqOrigin = 0;

	/** main flipper */
	private MyViewFlipper mFlipper = null;
	/**
	 * These indices must match both the child order in the flipper and the order in which onCreate
	 * adds the tabs (login, map, poi, friends, mail), because setSelectedNavigationItem is called
	 * with these same values.
	 */
	protected static final int FLIP_PAGE_HOME = 0;
	protected static final int FLIP_PAGE_MAP = 1;
	protected static final int FLIP_PAGE_POIS = 2;
	protected static final int FLIP_PAGE_FRIENDS = 3;
	protected static final int FLIP_PAGE_MAILS = 4;
	/**
	 * Passed to retrieveTTSEngineResources; onActivityResult has no branch for this code.
	 */
	private static final int REQUEST_TTS_CHECK = 100; 
	
	/** activity request codes */
	private static final int ACTIVITY_RECORD_SOUND = 1;
	/**
	 * All request codes share one numbering space with REQUEST_TTS_CHECK and REQUEST_VOICE_*,
	 * since onActivityResult switches on them together; new codes must not collide.
	 */
	private static final int ACTIVITY_IMAGE_CAPTURE = 2;
	private static final int SEND_NOTE_RESULT = 3;
	
	/** drawer items */
	protected static final int DRAWER_SET_DISTANCE = 0;
	/**
	 * These are row positions in the drawer list, compared directly against the clicked position
	 * in DrawerItemClickListener.
	 */
	protected static final int DRAWER_FILTER_POI = 1;
	private static final int DRAWER_SELECT_CHANNEL = 2;
	private static final int DRAWER_ADD_POI = 3;
	
	/** dialog for sub page choice */
	private Dialog mPageSelectDialog = null;
	
	/** get direction layout */
	private LinearLayout mGetDirectLayout = null;
	/**
	 * These hold the state of the direction bar. directionsToPoi clears the friend target, but
	 * directionsToFriend leaves the POI target as it is, so both can be set at once, and the timer
	 * then updates the same widgets twice.
	 */
	private ImageButton mGetDirectCompass = null;
	private Poi mGetDirectPoi = null;
	private Friend mGetDirectFriend = null;
	private TextView mGetDirectAngle = null;
	
	/** map details data */
	private MapView mMap = null;
	/**
	 * The popup filled by onPoiTapped or onFriendTapped. onClick hides it when its icon is pressed
	 * while the map page is showing.
	 */
	private LinearLayout mMapDetailsCont = null;
	
	/** overlays */
	private MyLocationOverlay mMyLocOverlay = null;
	private FriendsOverlay mFriendsOverlay = null;
	private PoisOverlay mPoisOverlay = null;
	/**
	 * Decides which choices dialog the popup icon opens: the POI one when true, buildFriendChoices
	 * when false. Tap handlers set it.
	 */
	private boolean mPopupItemIsPoi = true;
	/**
	 * Key for the index into the distance arrays, written by buildDistanceChoices and read by the
	 * two-argument refreshPois.
	 */
	protected static final String SELECTED_DISTANCE = "pref_selected_distance";
	
	/** friends list data */
	private FriendsAdapter mFriendsAdapter = null;
	
	/** last friend post request time */
	private long mFriendsLastUpdate = 0;
	
	/** last dialog show index */
	private int mLastDialogShow = 0;
	
	/** last created dialog */
	private Dialog mCurrentDialog = null;
	
	/*
	 * Sub pages objects
	 */
	private ArrayList<SubPage> mSubPages = new ArrayList<SubPage>();
	/**
	 * Every sub page gets each lifecycle, click, HTTP and page-flip event through mSubPages, in
	 * the order they are added in onCreate: home, poi, mail.
	 */
	private HomeSubPage mHomeSubPage = new HomeSubPage();
	private PoiSubPage mPoiSubPage = new PoiSubPage();
	private MailSubPage mMailSubPage = new MailSubPage();

	/**
	 * Ids for managed dialogs built in onCreateDialog. Login and register must be opened through
	 * myShowDialog so that mDialogClick knows which one was accepted.
	 */
	protected static final int DIALOG_MAIL_READ = 1;
	protected static final int DIALOG_MAIL_EDITOR = 2;
	protected static final int DIALOG_LOGIN_USER = 3;
	protected static final int DIALOG_REGISTER_USER = 4;
	private ActionBarDrawerToggle drawerToggle;
	
	/**
	 * Tab references are kept so that code can call selectTab(map) after login and in
	 * execLoginReqWrapper.
	 */
	private ActionBar.Tab login;
	private ActionBar.Tab map;
	private ActionBar.Tab poi;
	private ActionBar.Tab friends;
	private ActionBar.Tab mail;
	/**
	 * The singleton manager checks TTS resources, creates the engine and launches the recogniser.
	 * The engine's language is set in mTextToSpeechListener once it reports success.
	 */
	private SpeechManager mSpeechManager;
	private TextToSpeech mTextToSpeech;
	/**
	 * Results for these codes return through onActivityResult, to analyzeSpeechResult and
	 * analyzeDistanceResult respectively.
	 */
	private static final int REQUEST_VOICE_COMMANDS = 101;
	private static final int REQUEST_VOICE_DISTANCE = 102;
	
	/**
	 * Positive button of login and register dialogs
	 */
	protected DialogInterface.OnClickListener mDialogClick = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			Dialog dlg = (Dialog) dialog;
			// The branch is chosen from mLastDialogShow, not from the dialog object, so a dialog
			// opened with a plain showDialog call is handled as whichever id was last recorded.
			switch (mLastDialogShow) {
			case DIALOG_LOGIN_USER: {
				String username = ((EditText) dlg.findViewById(R.id.DlgLoginUsername)).getText().toString();
				String password = ((EditText) dlg.findViewById(R.id.DlgLoginPassword)).getText().toString();
				execLoginReqWrapper(username, password);
				break;
			}
			case DIALOG_REGISTER_USER: {
				String firstname = ((EditText) dlg.findViewById(R.id.DlgRegisterFirstName)).getText().toString();
				String lastname = ((EditText) dlg.findViewById(R.id.DlgRegisterLastName)).getText().toString();
				String username = ((EditText) dlg.findViewById(R.id.DlgRegisterUsername)).getText().toString();
				String password = ((EditText) dlg.findViewById(R.id.DlgRegisterPassword)).getText().toString();
				// Registration keeps the entered names and credentials in the home sub page, then
				// only asks the service whether the username already exists. Any further step
				// happens when that reply reaches the sub pages through onHttpRequestReceived.
				mHomeSubPage.setUsernamePassword(username, password);
				mHomeSubPage.setFirstLastName(firstname, lastname);
				mService.requestCheckMailExists(username, getRequestOrigin());
				break;
			}
			default:
				break;
			}
		}
	};
	
	/**
	 * Seek bar released: handled as a click
	 */
	protected SeekBar.OnSeekBarChangeListener mSeekChanged = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Releasing the seek bar is routed through onClick, so each sub page receives the seek
			// bar's id with position 0; the progress value itself is not passed.
			onClick(seekBar);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		}
	};
	
	/**
	 * Service binding
	 */
	private ServiceConnection mServConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d("WalkingAboutActivity", "onServiceDisconnected");
			// A null service clears mService. Unlike the connect path, the sub pages are not
			// notified.
			onServiceConnectionStatusChanged(null);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d("WalkingAboutActivity", "onServiceConnected");
			// The binder cast only works for a local, same-process binding to WalkingAboutServ.
			onServiceConnectionStatusChanged(((WalkingAboutServ.WalkingAboutBinder) service).getService());
		}
	};
	
	/**
	 * Broadcasts coming from the service
	 */
	private BroadcastReceiver mBroadRecv = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onIntentReceived(intent);
		}
	};
	
	/** periodic timer */
	private int mTimerTime = 2000;
	/**
	 * The runnable reads mTimerTime each time it reschedules itself, so a new interval applies
	 * from the next tick. The interval is 2000 ms by default, 450 ms while a direction target is
	 * set and 500 ms from onPageFlipped.
	 */
	private Handler mTimerHandler = new Handler();
	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			onTimerTimeout();
			// The timer re-posts itself after each tick, so the loop only ends when onPause
			// removes the pending callback.
			mTimerHandler.postDelayed(mRunnable, mTimerTime);
		}
	};
	
	/**
	 * Show a dialog remembering which one was shown last
	 * @param id
	 */
	public void myShowDialog(int id) {
		// The id is stored before showDialog, because the positive button listener reads it later
		// to tell login from register.
		mLastDialogShow = id;
		showDialog(id);
	}
	
	/**
	 * Check if service is available
	 * @return
	 */
	protected boolean hasService() {
		return mService != null;
	}
	
	/**
	 * Get a reference to the service object
	 * @return
	 */
	protected WalkingAboutServ getService() {
		return mService;
	}
	
	/**
	 * Get service generic request origin
	 * @return
	 */
	protected int getRequestOrigin() {
		// Stays 0 until the service connects and supplies a unique originator; requests built
		// before then carry origin 0.
		return mHttpReqOrigin;
	}
	
	/**
	 * Get the main view flipper
	 */
	protected ViewFlipper getFlipper() {
		return mFlipper;
	}
	
	/**
	 * Initialization method
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("Walking", "WalkingAboutActivity.onCreate");
		// This must come before setContentView. It enables the indeterminate spinner that the
		// HTTP_IS_RUNNING and HTTP_IS_IDLE broadcasts toggle.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.main);

		/* set application name */
		String appnamevers = String.format("%s %s", getString(R.string.SysAppName), getString(R.string.SysAppVersion));
		getWindow().setTitle(appnamevers);
		
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		/* lock portrait orientation */
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		
		// The TTS check returns under REQUEST_TTS_CHECK, and the engine reports readiness
		// asynchronously to mTextToSpeechListener.
		mSpeechManager = SpeechManager.getInstance();
	    mSpeechManager.retrieveTTSEngineResources(this, REQUEST_TTS_CHECK);
	    mTextToSpeech = mSpeechManager.createTTSEngine(getApplicationContext(), mTextToSpeechListener);
	    
		
		// tab navigation
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);		
		// The order of addTab calls fixes the navigation positions 0..4 that the FLIP_PAGE_*
		// constants stand for. Reordering tabs would send setSelectedNavigationItem to the wrong
		// page.
		login = getActionBar().newTab().setText(R.string.loginTab).setTabListener(this);
		getActionBar().addTab(login);
		map = getActionBar().newTab().setText(R.string.mapTab).setTabListener(this);
		getActionBar().addTab(map);
		poi = getActionBar().newTab().setText(R.string.poiTab).setTabListener(this);
		getActionBar().addTab(poi);
		friends = getActionBar().newTab().setText(R.string.friendsTab).setTabListener(this);
		getActionBar().addTab(friends);
		mail = getActionBar().newTab().setText(R.string.mailTab).setTabListener(this);
		getActionBar().addTab(mail);
		// Selecting the tab runs onTabSelected, which looks up the flipper itself, so this works
		// even though mFlipper is only assigned further down.
		getActionBar().selectTab(map);
		
		/*
		 * View of get direction on top of views
		 */
		mGetDirectLayout = (LinearLayout) findViewById(R.id.MainGetDirectionLayout);
		mGetDirectCompass = (ImageButton) findViewById(R.id.MainGetDirCompass);
		ImageButton posDest = (ImageButton) findViewById(R.id.MainGetDirMainIcon);
		posDest.setOnClickListener(this);
		mGetDirectAngle = (TextView) findViewById(R.id.MainGetDirAngle);
		
		/*
		 * Main flipper setup
		 */
		mFlipper = (MyViewFlipper) findViewById(R.id.MainViewFlipper);

		/*
		 *  attach event to update POI search to main list
		 */
		ListView poisListView = (ListView) findViewById(R.id.MainPoisListView);
		// The list views are optional in the layout. When one is missing no listener is attached,
		// and for friends the adapter stays null until onFriendsUpdated can create it.
		if (poisListView != null) {
			poisListView.setOnItemClickListener(mClickListener);
		}
		
		/* friends list */
		ListView fl = (ListView) findViewById(R.id.MainFriendsList);
		if (fl != null) {
			fl.setOnItemClickListener(mClickListener);
			mFriendsAdapter = new FriendsAdapter(this, fl);
		}
		
		/*
		 * Main map view 
		 */
		boolean satellite = p.getBoolean(getString(R.string.PrefsTrackingSatelliteKey), false);
		mMap = (MapView)findViewById(R.id.MainMapView);
		mMap.setSatellite(satellite);
		mMap.setBuiltInZoomControls(true);
		mMyLocOverlay = new MyLocationOverlay(this, mMap);
	    mMap.getOverlays().add(mMyLocOverlay);
	    // On the first location fix the map centres on it and sets zoom 13; later fixes do not
	    // move the map.
	    mMyLocOverlay.runOnFirstFix(new Runnable() {
	        public void run() {
	          mMap.getController().animateTo(mMyLocOverlay.getMyLocation());
	          mMap.getController().setZoom(13);
	        }
	      });		
	    
		mMapDetailsCont = (LinearLayout) findViewById(R.id.MainMapDettContain);
		ImageButton mapPhoto = (ImageButton) findViewById(R.id.MainMapDettIcon);
		mapPhoto.setOnClickListener(this);
		
		/* attach the sub pages */
		mSubPages.add(mHomeSubPage);
		mSubPages.add(mPoiSubPage);
		mSubPages.add(mMailSubPage);
		// Sub pages are created only after the shared views exist, since they receive the activity
		// itself.
		for (int i=0; i<mSubPages.size(); i++) {
			mSubPages.get(i).onCreate(this);
		}
		
		if (savedInstanceState == null) {
			/* if this is the first activity creation, read if stoped... */
			String distance = p.getString(getString(R.string.PrefsSearchDistanceKey), getString(R.string.PrefsSearchDistanceDefault));
			try {
				Integer.parseInt(distance);
			}
			catch (Exception e) {
				Log.d("WalkingAboutActivity", "onCreate " + getString(R.string.PrefsSearchDistanceKey) + " " + e.getMessage());
			}
		}
		/* set a linear layout (not static one) on touch so that everything on activity will fire 
		 * this event method */
		LinearLayout ll = (LinearLayout) findViewById(R.id.MainViewLayout);
		// onTouch always returns false, so this listener never consumes events that child views
		// would otherwise get.
		ll.setOnTouchListener(this);
		
		/* bind to service in order to use local items call via binder and not via service message */
		bindService(new Intent(this, WalkingAboutServ.class), mServConn, Context.BIND_AUTO_CREATE);
		
	    mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
	    ((ListView) findViewById(R.id.DrawerList)).setOnItemClickListener(new DrawerItemClickListener());

	    // The toggle is also synced in onPostCreate and gets first refusal of every options item
	    // in onOptionsItemSelected.
	    drawerToggle = new ActionBarDrawerToggle(
	        this,
	        mDrawerLayout,
	        R.drawable.ic_drawer,
	        R.string.openDrawer,
	        R.string.closeDrawer) ;
	    mDrawerLayout.setDrawerListener(drawerToggle);
	    getActionBar().setDisplayHomeAsUpEnabled(true);		
	     
	    
	    actionAPI14();
	    
	    /*
	     * show the overflow menu even on devices with a hardware menu key
	     */
	    try
		{
		    // If the field does not exist or cannot be written, the exception is swallowed and the
		    // device keeps its normal menu-key behaviour.
		    ViewConfiguration config = ViewConfiguration.get(this);
		    Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
		    if(menuKeyField != null)
		    {
			    menuKeyField.setAccessible(true);
			    menuKeyField.setBoolean(config, false);
		    }
		}
		catch (Exception ex)
		{
		    // Ignore
		}
	}
    /**
     * The annotation only tells lint that this call needs API 14; the method itself calls
     * setHomeButtonEnabled unconditionally.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void actionAPI14() {
    	getActionBar().setHomeButtonEnabled(true);
   }
	
	/** 
	 * Resume Activity
	 */
	@Override
	protected void onResume () {
		Log.d("Walking", "WalkingAboutActivity.onResume");
		// All eight actions go to one receiver instance, and onIntentReceived dispatches on the
		// action string. The single unregisterReceiver in onPause removes every filter at once.
		registerReceiver(mBroadRecv, new IntentFilter("biz.velnovia.walking.WA_NET_CHANGED"));
		registerReceiver(mBroadRecv, new IntentFilter("biz.velnovia.walking.WA_FRIENDS_UPDATED"));
		registerReceiver(mBroadRecv, new IntentFilter("biz.velnovia.walking.WA_POIS_UPDATED"));
		registerReceiver(mBroadRecv, new IntentFilter("com.talbetro.HTTP_REQUEST_OK"));
		registerReceiver(mBroadRecv, new IntentFilter("com.talbetro.HTTP_REQUEST_KO"));
		registerReceiver(mBroadRecv, new IntentFilter("com.talbetro.HTTP_IS_RUNNING"));
		registerReceiver(mBroadRecv, new IntentFilter("com.talbetro.HTTP_IS_IDLE"));
		registerReceiver(mBroadRecv, new IntentFilter("biz.velnovia.walking.WA_LOC_CHANGED"));
		// Location and compass updates run only between onResume and onPause, so the map's
		// own-location point stops updating while the activity is paused.
		mMyLocOverlay.enableMyLocation();
		mMyLocOverlay.enableCompass();
		
		/* start the periodic timer */
		mTimerHandler.postDelayed(mRunnable, mTimerTime);
		
		// Sub pages resume after the receiver and timer are running, so any broadcast they trigger
		// is received.
		for (int i=0; i<mSubPages.size(); i++) {
			mSubPages.get(i).onResume();
		}
		super.onResume();
	}
	
	/**
	 * Activity paused
	 */
	@Override
	protected void onPause() {
		Log.d("Walking", "WalkingAboutActivity.onPause");
		/* removes any delayed event */
		mTimerHandler.removeCallbacks(mRunnable);
		mMyLocOverlay.disableMyLocation();
		mMyLocOverlay.disableCompass();
		
		for (int i=0; i<mSubPages.size(); i++) {
			mSubPages.get(i).onPause();
		}

		/* unregister broadcast communication */
		unregisterReceiver(mBroadRecv);
		super.onPause();
	}
	
	/**
	 * Activity destroyed so do last operations
	 */
	@Override
	protected void onDestroy() {
		Log.d("Walking", "WalkingAboutActivity.onDestroy");
		// Unbinding here pairs with bindService in onCreate; the sub pages are destroyed after it.
		unbindService(mServConn);

		for (int i=0; i<mSubPages.size(); i++) {
			mSubPages.get(i).onDestroy();
		}
		super.onDestroy();
	}
	
	public boolean onSearchRequested() {
		// An empty search string becomes null inside refreshPois, so this asks for all POIs within
		// the stored distance.
		refreshPois(false,"");
		return true;
	}
	
	
	/*
	 * Analyze intent coming from other activities
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are dropped here, so the RESULT_OK checks inside
		// analyzeSpeechResult and analyzeDistanceResult never see a failure on this path.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTIVITY_RECORD_SOUND:
				sendVocalNote(data);
				break;
			case REQUEST_VOICE_COMMANDS:
				analyzeSpeechResult(resultCode, data);
				break;
			case REQUEST_VOICE_DISTANCE:
				analyzeDistanceResult(resultCode, data);
				break;
			}
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_actions, menu);        
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Get the SearchView
        SearchView searchView = (SearchView) searchItem.getActionView();
        // Every text change and submit calls refreshPois, so each keystroke in the search view
        // sends a new POI request.
        searchView.setOnQueryTextListener(this);
        return super.onCreateOptionsMenu(menu);
    }
    
    public boolean onQueryTextChange(String newText) {
        refreshPois(false,newText);
    	return false;
    }

    public boolean onQueryTextSubmit(String query) {
        refreshPois(false,query);
        return false;
    }

    public boolean onClose() {
        return false;
    }    
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	} 
	
	protected boolean isAlwaysExpanded() {
        return false;
    }	
	
	  @Override
	    public boolean onOptionsItemSelected(final MenuItem item) {
		    boolean ret = true;
	        // The drawer toggle consumes the home icon. Only other items reach the id checks, and
	        // unknown ids fall back to the superclass result.
	        if (!drawerToggle.onOptionsItemSelected(item)) {
	        	int itemId = item.getItemId();
	        	if (itemId == R.id.action_search) {
	                this.onSearchRequested();
	        	}
	        	else if (itemId == R.id.action_settings) {
	                menuEventPreferences();
	        	}
	        	else if (itemId == R.id.action_vocal_command) {
	        		handleVocalCommand();
	        	}
	        	else if (itemId == R.id.action_set_distance) {
	        		buildDistanceChoices();
	        	}
	        	else if (itemId == R.id.action_refresh) {
	    			refreshPois(false,"");
	        	}
	        	else if (itemId == R.id.action_satellite) {
	        		// The toggle flips the live map only; the satellite preference read in
	        		// onCreate stays unchanged.
	        		mMap.setSatellite(!mMap.isSatellite());
	        	}
	        	else if (itemId == R.id.action_logout) {
	        		// Logout clears the stored credentials before the service is stopped; plain
	        		// exit keeps them.
	        		menuEventExit(true);
	        	}
	        	else if (itemId == R.id.action_exit) {
	        		menuEventExit(false);
	        	}
	        	else {
	        	    	ret = super.onOptionsItemSelected(item);
	            }
	        }
	        return ret;
	    }


	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		int layoutid = 0;
		int titleid = 0;
		int positive = 0;
		
		// Ids outside the four cases leave layoutid at 0, so onCreateDialog returns null and no
		// dialog is built.
		switch (id) {
		case DIALOG_MAIL_READ:
			layoutid = R.layout.mailread;
			titleid = R.string.MailDlgReadTitle;
			break;
		case DIALOG_MAIL_EDITOR:
			layoutid = R.layout.mailedit;
			titleid = R.string.MailDlgWriteTitle;
			break;
		case DIALOG_LOGIN_USER:
			positive = R.string.WAccept;
			layoutid = R.layout.login_user_dialog;
			titleid = R.string.DlgLoginTitle;
			break;
		case DIALOG_REGISTER_USER:
			positive = R.string.WAccept;
			layoutid = R.layout.register_user_dialog;
			titleid = R.string.DlgRegisterTitle;
			break;
		}
		if (layoutid != 0) {
			LayoutInflater factory = LayoutInflater.from(this);
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(titleid);
			b.setIcon(android.R.drawable.ic_dialog_alert);
			b.setView(factory.inflate(layoutid, null));
			// The mail editor gets Send and Cancel, with Send reading fields from its own dialog.
			// Login and register get an Accept button wired to mDialogClick. Mail read has no
			// positive id, so it only gets Close.
			if (id == DIALOG_MAIL_EDITOR) {
				b.setPositiveButton(R.string.WSend, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						// pass back from the main activity
						sendMailTo(mMailSubPage.getMailDestination(), (Dialog) dialogInterface);
					}
				});
				b.setNegativeButton(R.string.WCancel, null);
			}
			else {
				if (positive != 0)
					b.setPositiveButton(positive, mDialogClick);
				b.setNegativeButton(R.string.WClose, null);
			}
			// Managed dialogs are built once per id and then reused. mCurrentDialog is the last
			// one built; the editor's Send button reads its fields from its own dialog.
			mCurrentDialog = b.create();
			dialog = mCurrentDialog;
		}
		return dialog;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// onPrepareDialog runs on every show, so the fields are refreshed each time. The read
		// dialog dereferences the selected mail, so a mail must be selected before
		// DIALOG_MAIL_READ is shown.
		Mail mail = mMailSubPage.getSelectedItem();
		
		Friend f = null;
		if (mFriendsAdapter != null)
			f = mFriendsAdapter.getSelectedFriend();
		
		switch (id) {
		case DIALOG_MAIL_READ:
			((TextView) dialog.findViewById(R.id.DlgMailReadFrom)).setText(mail.getSender());
			((TextView) dialog.findViewById(R.id.DlgMailReadSubject)).setText(mail.getSubject());
			((TextView) dialog.findViewById(R.id.DlgMailReadContent)).setText(mail.getText());
			break;
		case DIALOG_MAIL_EDITOR:
			// The recipient label prefers the selected mail's sender, then the selected friend's
			// name, else "none". For example, with no mail selected and a friend selected, the
			// friend's name is shown. Subject and text are always cleared.
			String name = "none";
			if (mail != null)
				name = mail.getSender();
			else if (f != null)
				name = f.getName();
			((TextView) dialog.findViewById(R.id.DlgMailWriteTo)).setText(name);
			((TextView) dialog.findViewById(R.id.DlgMailWriteSubject)).setText("");
			((TextView) dialog.findViewById(R.id.DlgMailWriteText)).setText("");
			break;
		}
	}

	/**
	 * Touch for swipe
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves each touch to the views below.
		return false;
	}
	
	/**
	 * Click
	 */
	public void onClick(View v) {
		// The matching branch runs first, and then every click id is also passed to each sub page
		// with position 0, including ids handled above.
		if (v.getId() == R.id.MainMapDettIcon) {
			if (mFlipper.getDisplayedChild() == FLIP_PAGE_MAP &&
					mMapDetailsCont.getVisibility() == View.VISIBLE) {
				mMapDetailsCont.setVisibility(View.INVISIBLE);
			}
			
			if (mPopupItemIsPoi)
				mPoiSubPage.buildPoiChoices();
			else
				buildFriendChoices();
		}
		else if (v.getId() == R.id.Page0SelectDialog) {
			// The home and map choices select the navigation item directly, while the others go
			// through flipToPage; both end in setSelectedNavigationItem.
			getActionBar().setSelectedNavigationItem(FLIP_PAGE_HOME);
			dismissPageSelectDialog();
		}
		else if (v.getId() == R.id.Page1SelectDialog) {
			getActionBar().setSelectedNavigationItem(FLIP_PAGE_MAP);
			dismissPageSelectDialog();
		}
		else if (v.getId() == R.id.Page2SelectDialog) {
			flipToPage(FLIP_PAGE_POIS);
			dismissPageSelectDialog();
		}
		else if (v.getId() == R.id.Page3SelectDialog) {
			flipToPage(FLIP_PAGE_FRIENDS);
			dismissPageSelectDialog();
		}
		else if (v.getId() == R.id.Page4SelectDialog) {
			flipToPage(FLIP_PAGE_MAILS);
			dismissPageSelectDialog();
		}
		else if (v.getId() == R.id.MainGetDirMainIcon) {
			// Pressing the direction bar icon passes null, which clears the targets, hides the bar
			// and restores the 2000 ms timer.
			directionsToPoi(null);
		}

		for (int i=0; i<mSubPages.size(); i++) {
			mSubPages.get(i).onClickListened(v.getId(), 0);
		}
	}	
	
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Handle complex events coming from the service
	 * @param intent
	 */
	private void onIntentReceived(Intent intent) {
		// Broadcasts that arrive while no service is bound are discarded, including network and
		// HTTP status changes.
		if (mService != null) {
			String action = intent.getAction();
			
			if (action.equals("biz.velnovia.walking.WA_LOC_CHANGED")) {
				// On each location broadcast the friends list recomputes distances from the new
				// own location.
				if (mFriendsAdapter != null && mService.getSensorsServ().hasLocation()) {
					mFriendsAdapter.setMyLocation(mService.getSensorsServ().getLocation());
					mFriendsAdapter.notifyDataSetChanged();
				}
			}
			else if (action.equals("biz.velnovia.walking.WA_FRIENDS_UPDATED")) {
				onFriendsUpdated();
			}
			else if (action.equals("biz.velnovia.walking.WA_POIS_UPDATED")) {
				/* the intent may carry the fromVocals flag, since voice recognition is async to this method */
				if (intent.getExtras() != null && intent.getExtras().containsKey("fromVocals"))
					onPoisUpdated(intent.getExtras().getBoolean("fromVocals"));
				else
					onPoisUpdated(false);
			}
			else if (action.equals("com.talbetro.HTTP_IS_IDLE")) {
				setProgressBarIndeterminateVisibility(false);
			}
			else if (action.equals("com.talbetro.HTTP_IS_RUNNING")) {
				setProgressBarIndeterminateVisibility(true);
			}
			else if (action.equals("com.talbetro.HTTP_REQUEST_OK")) {
				// The origin and status extras are passed along, but onHttpRequestReceived pops
				// requests by mHttpReqOrigin and uses each request's own error flag.
				onHttpRequestReceived(intent.getExtras().getInt("E_ORIGIN"), true);
			}
			else if (action.equals("com.talbetro.HTTP_REQUEST_KO")) {
				onHttpRequestReceived(intent.getExtras().getInt("E_ORIGIN"), false);
			}			
			else if (action.equals("biz.velnovia.walking.WA_NET_CHANGED")) {
				// Every status is passed to the home and mail sub pages before the logged-in handling.
				int status = intent.getExtras().getInt("E_NETSTATUS");
				mHomeSubPage.onChangedConnectionStatus(status);
				mMailSubPage.onChangedConnectionStatus(status);
				// After login the map tab is selected and a POI refresh is requested with an empty
				// search. The numeric arguments are passed exactly as written.
				if (status == ConnectionServ.NET_LOGGED_IN) {
					getActionBar().selectTab(map);
					/* force poi list update - first time after login */
					mService.requestUpdatePois("", 0, -1, -1, false);
				}
			}
		}
	}
	
	/**
	 * Handle the processed http requests of this activity
	 * 
	 * @param origin
	 * @param status
	 */
	private void onHttpRequestReceived(int origin, boolean status) {
		// The loop drains every finished request for this activity's origin until pop returns
		// null. One broadcast can therefore handle several replies, and a later broadcast may find
		// nothing left.
		while (true) {
			HttpdRequest req = mService.getConnectionServ().getHttpMan().popMyFirstProcessedRequest(mHttpReqOrigin);
			if (req != null) {
				// Sub pages see every popped request, whichever broadcast announced it, with its
				// own outcome.
				for (int i=0; i<mSubPages.size(); i++) {
					mSubPages.get(i).onHttpRequestReceived(req, !req.getError());
				}
				// For origin type 12 the POI id is read from the subtype. The popup icon changes
				// only if that POI is still in the service list and now has its image.
				if (req.getOriginType() == 12) {
					int poiid = req.getOriginSubType();
					Poi poi = mService.getPois().findById(poiid);
					ImageButton ib = (ImageButton) findViewById(R.id.MainMapDettIcon);

					if (poi != null) {
						if (poi.hasMainImage()) {
							ib.setImageBitmap(poi.getMainImage());
						}
					}
				}
				// Type 11 is the POI info request sent by makePoiInfoRequest when a POI is tapped.
				// Its JSON is expected under module.poi.
				if (req.getOriginType() == 11) {
					/*
					 * next, previous and related POIs get a button only when
					 * the target POI is in the current results
					 */
					JSONObject json = req.getJson();
					if (json != null) {
						try {
							JSONObject module = json.getJSONObject("module");
							JSONObject poi = module.getJSONObject("poi");
							// The reply is parsed into a new Poi object only to read its "next",
							// "previous" and "relations" attributes. The POI in the overlay is not
							// replaced.
							Poi pNew = new Poi(poi);

							final ImageButton button_next = (ImageButton) findViewById(R.id.MainMapDettButtNext);
							//get id of next poi property, and if it is valid store it in buttonListener
							String str_nextPoiId = pNew.getAttributes().get("next");
							// A missing or empty id leaves the button hidden, as onPoiTapped set
							// it. A non-numeric id shows an invalid-id toast. An id not found in
							// the current overlay shows a not-in-range toast. For example, "next"
							// = "42" with POI 42 on the map shows the button, which then opens POI
							// 42.
							if ((str_nextPoiId != null) && (!str_nextPoiId.equals(""))) {
								try{
									int nextPoiId = Integer.parseInt(str_nextPoiId);
									if (mPoisOverlay.getById(nextPoiId) != null) {
										button_next.setVisibility(View.VISIBLE);
										button_next.setOnClickListener(new PoiNavListener(nextPoiId, this));
									}
									else
										Toast.makeText(this, R.string.next_poi_not_in_range, Toast.LENGTH_LONG).show();
								}catch (NumberFormatException e) {
							        Toast.makeText(getApplicationContext(), R.string.wa_invalid_poi_next, Toast.LENGTH_LONG).show();
								} 
							}
							//get id of prevous poi property, and if it is valid store it in buttonListener
							final ImageButton button_prev = (ImageButton) findViewById(R.id.MainMapDettButtPrev);
							String str_prevPoiId = pNew.getAttributes().get("previous");
							if ((str_prevPoiId != null) && (!str_prevPoiId.equals(""))) {
								try{
									int prevPoiId = Integer.parseInt(str_prevPoiId);
									if (mPoisOverlay.getById(prevPoiId) != null) {
										button_prev.setVisibility(View.VISIBLE);
										button_prev.setOnClickListener(new PoiNavListener(prevPoiId, this));
									}
									else
										Toast.makeText(this, R.string.prev_poi_not_in_range, Toast.LENGTH_LONG).show();
								}catch (NumberFormatException e) {
									Toast.makeText(getApplicationContext(), R.string.wa_invalid_poi_prev, Toast.LENGTH_LONG).show();
								}
							}
							//get id of related poi property, and if it is valid store it in buttonListener
							final ImageButton button_relation = (ImageButton) findViewById(R.id.MainMapDettButtRfl);

							String str_refPoiId = pNew.getAttributes().get("relations");
							if ((str_refPoiId != null) && (!str_refPoiId.equals(""))) {
								try{
									int refPoiId = Integer.parseInt(str_refPoiId);
									if (mPoisOverlay.getById(refPoiId) != null) {
										button_relation.setVisibility(View.VISIBLE);
										button_relation.setOnClickListener(new PoiNavListener(refPoiId, this));
									}
									else
										Toast.makeText(this, R.string.related_poi_not_in_range, Toast.LENGTH_LONG).show();
								}catch (NumberFormatException e) {
							        Toast.makeText(getApplicationContext(), getString(R.string.wa_invalid_poi_ref), Toast.LENGTH_LONG).show();
								}
							}

						} catch (JSONException e) {
							Log.d("PoiDetailsActivity", "onHttpRequestReceived REQTYP_POI_INFO ex:" + e.getMessage());
						}
					}
				}
			}
			else
				break;
		}
	}
	
	/**
	 * make poi info request with the specified poi id
	 * @param poiid
	 */
	private void makePoiInfoRequest(int poiid) {
		// The POI id travels as the d1 parameter. The request is tagged with this activity's
		// origin and type 11, so its reply comes back through onHttpRequestReceived.
		HttpdRequest req = new HttpdRequest(
				ConnectionServ.requestUrl("geopoi", "fpoi", null, "d1=" + poiid));
		req.setOrigin(mHttpReqOrigin);
		req.setOriginType(11);
		mService.getHttpMan().appendHiRequest(req);
	}
	

	/**
	 * Timer handle
	 */
	private void onTimerTimeout() {
		// Friends are refreshed at most once every 60000 ms, and only while the service reports a
		// valid friends cache. The timestamp moves only when a request is actually sent.
		if (mService != null) {
			if (System.currentTimeMillis() - mFriendsLastUpdate > 60000) {
				if (mService.isFriendsCacheValid()) {
					mFriendsLastUpdate = System.currentTimeMillis();
					mService.requestUpdateFriends(false);
				}
			}

			/* update the arrow anim. only if poi is updated */
			if (mFlipper.getDisplayedChild() == FLIP_PAGE_POIS) {
				// Only while the POI page is shown and has rows, each POI's reference position and
				// orientation is refreshed so the list can redraw its arrows.
				if (mService.hasLocation() && mPoiSubPage.getAdapter().getCount() > 0) {
					mPoiSubPage.getAdapter().getList().
						setReference(mService.getLocation(),mService.getSensorsServ().getOrientation());
					mPoiSubPage.getAdapter().notifyDataSetChanged();
				}
			}	
			
			
			/* update the reference of the direction poi */
			if (mFlipper.getDisplayedChild() == FLIP_PAGE_MAP) {
				// The target POI's reference is updated only on the map page, so on other pages
				// the bar below uses the last reference it got.
				if (mService.hasLocation() && mGetDirectPoi != null) {
					mGetDirectPoi.setReference(mService.getLocation(),mService.getSensorsServ().getOrientation());
				}
			}

			/* 
			 * repeat get position/direction request replacing: 
			 * 	poi/compass
			 * 	geopoint/compass
			 * 	geopoint vibration 
			 * */
			if (mGetDirectPoi != null && mGetDirectLayout.getVisibility() == View.VISIBLE) {
				// The delta is the bearing to the POI relative to the current heading, measured
				// from the reference set above.
				float deltab = mGetDirectPoi.getDeltaBearingFromRef();
				mGetDirectAngle.setText(String.format("Angle: %3.0f\u00b0", deltab));
				// Thresholds in degrees: below -25 shows left, -25 to -5 shows low-left, above 25
				// shows right, 5 to 25 shows low-right, and -5 to 5 shows up and vibrates for 500
				// ms. For example, -12 shows low-left and 3 vibrates. While aligned it vibrates
				// again on every tick.
				if (deltab< -25)
					mGetDirectCompass.setImageResource(R.drawable.arrow_left);
				else if (deltab < -5)
					mGetDirectCompass.setImageResource(R.drawable.arrow_lowleft);
				else if (deltab > 25)
					mGetDirectCompass.setImageResource(R.drawable.arrow_right);
				else if (deltab > 5)
					mGetDirectCompass.setImageResource(R.drawable.arrow_lowright);
				else {
					mGetDirectCompass.setImageResource(R.drawable.arrow_up);
					mService.getSensorsServ().vibrate(500);
				}
			}

			/* 
			 * repeat get position/direction request replacing: 
			 * 	poi/compass
			 * 	geopoint/compass
			 * 	geopoint vibration 
			 * */
			if (mGetDirectFriend != null && mGetDirectLayout.getVisibility() == View.VISIBLE) {
				// The friend bearing is measured from the adapter's own location, so that location
				// must be set. It is turned into a relative angle only when an orientation is
				// available; otherwise the raw bearing is shown.
				float deltab = mFriendsAdapter.getMyLocation().bearingTo(mGetDirectFriend.getLocation());
				Orientation ori = mService.getSensorsServ().getOrientation();

				if (ori != null)
					deltab = Angle.rotation(ori.getAzimuth(), deltab);
				mGetDirectAngle.setText(String.format("Angle: %3.0f\u00b0", deltab));
				if (deltab< -25)
					mGetDirectCompass.setImageResource(R.drawable.arrow_left);
				else if (deltab < -5)
					mGetDirectCompass.setImageResource(R.drawable.arrow_lowleft);
				else if (deltab > 25)
					mGetDirectCompass.setImageResource(R.drawable.arrow_right);
				else if (deltab > 5)
					mGetDirectCompass.setImageResource(R.drawable.arrow_lowright);
				else {
					mGetDirectCompass.setImageResource(R.drawable.arrow_up);
					mService.getSensorsServ().vibrate(500);
				}
			}
		}
	}
	
	
	/**
	 * Analyze incoming service connection status changed while the service as object is used
	 * directly.
	 * @param service
	 */
	private void onServiceConnectionStatusChanged(WalkingAboutServ service) {
		// The group hooks, -1 and null by default, are handed to the service on every connect, so
		// subclasses can restrict groups before any request is made.
		mService = service;
		if (mService != null) {
			mService.setSelectedGroup(getCustomFilterGroup());
			mService.setFixedGroup(getCustomFilterGroups());
			
			Log.d("WalkingAboutActivity", "onServiceConnectionStatusChanged login:"+mService.getConnectionServ().getStatus());
			// A fresh originator is taken on each connection. Requests tagged with an earlier one
			// are no longer popped by onHttpRequestReceived.
			mHttpReqOrigin = mService.getConnectionServ().getHttpMan().uniqueRequestOriginator();

			
			// Sub pages are notified only after mService and the origin are set, so they can issue
			// requests at once.
			for (int i=0; i<mSubPages.size(); i++) {
				mSubPages.get(i).onServiceConnected();
			}
		}
	}
	

	
	private void onFriendsUpdated() {
		// The adapter is created here only if it is still missing and the list view exists. Its
		// location is set whenever one is known.
		if (mFriendsAdapter == null && findViewById(R.id.MainFriendsList) != null) {
			// The adapter is built lazily here when onCreate could not find the list.
			mFriendsAdapter = new FriendsAdapter(this, (ListView) findViewById(R.id.MainFriendsList));
		}

		if (mFriendsAdapter != null) {
			if (mService.getSensorsServ().hasLocation())
				mFriendsAdapter.setMyLocation(mService.getSensorsServ().getLocation());
			// The friends overlay is rebuilt rather than updated: the old instance is removed, a
			// new one is made from the current list, and postInvalidate redraws the map.
			if (mFriendsOverlay != null) {
				mMap.getOverlays().remove(mFriendsOverlay);
			}
			Drawable marker = getResources().getDrawable(R.drawable.reddot);
			mFriendsOverlay = new FriendsOverlay(this, mService.getFriends(), marker);
			mMap.getOverlays().add(mFriendsOverlay);
			mMap.postInvalidate();
	
			mFriendsAdapter.setFriendsList(mService.getFriends());
			mFriendsAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * List of POIs has been updated
	 */
	private void onPoisUpdated(boolean fromVocal) {
		/* Take reference POIs list and create the overlay */
		if (mPoisOverlay != null) {
			// The POI overlay is replaced the same way. PoiNavListener looks ids up in whichever
			// overlay is current when it is clicked.
			mMap.getOverlays().remove(mPoisOverlay);
		}
		Drawable marker = getResources().getDrawable(R.drawable.marker);
		mPoisOverlay = new PoisOverlay(this, mService.getPois(), marker);
		mMap.getOverlays().add(mPoisOverlay);
		mMap.postInvalidate();

		/* take reference POIs list and create the adapter */
		PoiList pl = mService.getPois();
		mPoiSubPage.getAdapter().setPoisList(pl);
		mPoiSubPage.getAdapter().notifyDataSetChanged();
		// For voice searches the titles are read one by one, since each saySomething waits until
		// speech ends. Listening then restarts after 4000 ms, or after 1000 ms when nothing was
		// found.
		if (fromVocal) {
			if (pl.size() != 0) {
				saySomething("Ho trovato i seguenti poi: ");
				for (int i = 0; i < pl.size(); i++) {
					saySomething(pl.get(i).getTitle());
				}
				saySomething(R.string.actVoiceCommands_msgWaitForCommands);
				startListeningCommands(true);
			} else {
				saySomething("Non ho trovato nessun POI corrispondente alla ricerca. Riprovare");
				startListeningCommands(false);
			}
		}
	}
	
	/**
	 * Base menu events
	 * @param logout
	 */
	private void menuEventExit(boolean logout) {
		// Credentials are cleared only when the service is bound; the service is stopped and the
		// activity finished either way.
		if (mService != null && logout) {
			mService.getConnectionServ().clearCredentials();
		}
		stopService(new Intent(this, WalkingAboutServ.class));
		finish();
	}
	
	/**
	 * Questo genere il menu di preferenze
	 */
	private void menuEventPreferences() {
		Intent i = new Intent().setClass(this, WaPreferences.class);
		startActivity(i);			
	}
	
	private static final String APK_URL = "http://dev.geonotes.example/upload/android/";
	private static final String APK_NAME = "WalkingAbout2";
	/**
	 * Opens the update activity with the package location and name passed as the extras E_APKURL
	 * and E_APKNAME.
	 */
	private void menuEventUpdateApp() {
		Intent i = new Intent().setClass(this, AppUpdateActivity.class);
		i.putExtra("E_APKURL", APK_URL);
		i.putExtra("E_APKNAME", APK_NAME);
		startActivity(i);			
	}

	
	/**
	 * Add a new POI: send the intent to add a new one
	 * @param view
	 */
	public void menuEventAddPoi(View view) {
		menuEventAddPoi(false);
	}
	public void menuEventAddPoi() {
		menuEventAddPoi(false);
	}	
		
	public void menuEventAddPoi(boolean fromVocal) {
	    // A bound service is needed here. Logged-out users get a toast and no activity starts.
	    if (mService.getConnectionServ().isLoggedIn() ) {
			// Any group in which the user holds exactly role 40 blocks adding a POI. Otherwise
			// NewPoiActivity starts with the fromVocal flag as an extra.
			int visitGroups = mService.getGroups().countGroupsByExactlyRole(40);
			if (visitGroups > 0) {
				Toast.makeText(this, R.string.visitor_not_have_permission, Toast.LENGTH_LONG).show();
				return;
			}
			else {
				Intent i = new Intent().setClass(this, NewPoiActivity.class);
				i.putExtra("fromVocal", fromVocal);
				startActivity(i);
			}
	    } 
	    else {
	    	Toast.makeText(this, R.string.anonym_not_have_permission, Toast.LENGTH_LONG).show();
	    }
		    
	}
	
	/**
	 * Send a new vocal note to the default mail address
	 */
	public void menuEventSendVocalNote() {
		menuEventSendVocalNote(false);
	}
	
	/**
	 * The View argument is not used. This variant and the other View overloads also close the
	 * drawer after the action.
	 */
	public void menuEventSendVocalNote(View v) {
		menuEventSendVocalNote();
		mDrawerLayout.closeDrawers();
	}	
	
	private void menuEventSendVocalNote(boolean fromVocal) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		String emaildest = p.getString(getString(R.string.PrefsTrackingEmailKey), "");
		// No destination address means a toast and no recording. The same preference is read again
		// in sendVocalNote when the recording returns.
		if (emaildest.length() == 0) {
			Toast.makeText(getApplicationContext(), R.string.MainNoMailDestMsg, Toast.LENGTH_SHORT).show();
		}
		else {
			Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
			// The recorder's result returns under ACTIVITY_RECORD_SOUND and, if it is RESULT_OK,
			// is passed to sendVocalNote.
			startActivityForResult(intent, ACTIVITY_RECORD_SOUND);
		}
	}

	public void menuEventWhatIsThis(View v) {
		menuEventWhatIsThis();
		mDrawerLayout.closeDrawers();
	}
	
	private void menuEventWhatIsThis() {
		// The POI page is selected first, so whatIsThis runs with its list visible.
		if (mFlipper.getDisplayedChild() != FLIP_PAGE_POIS) {
			getActionBar().setSelectedNavigationItem(FLIP_PAGE_POIS);
		}
		mPoiSubPage.whatIsThis();
	}

	public void menuEventMyLocation(View v) {
		menuEventMyLocation();
		mDrawerLayout.closeDrawers();
	}

	private void menuEventMyLocation() {
		// The map only centres when the overlay has a fix; otherwise a no-location toast is shown
		// and the page is not switched.
		if (mMyLocOverlay.getMyLocation() != null) {
			mMap.getController().setCenter(mMyLocOverlay.getMyLocation());
			if (mFlipper.getDisplayedChild() != FLIP_PAGE_MAP)
				getActionBar().setSelectedNavigationItem(FLIP_PAGE_MAP);
		}
		else {
			Toast.makeText(getApplicationContext(), getString(R.string.MainNoLocationMsg), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * show details for the specified poi
	 */
	public void showPoiDetails(int poiid, boolean fromVocal) {
		Intent intent = new Intent().setClass(this, PoiDetailsActivity.class);
		intent.putExtra("E_POIID", poiid);
		intent.putExtra("fromVocal", fromVocal);
		startActivity(intent);
	}
	
	public void poiAnimateTo(Poi poi) {
		if (mFlipper.getDisplayedChild() != FLIP_PAGE_MAP) {
			getActionBar().setSelectedNavigationItem(FLIP_PAGE_MAP);
		}
		mMap.getController().animateTo(poi.getGeoPoint());
	}

	/**
	 * a poi has been "tapped" (clicked) so let's show details
	 */
	public void onPoiTapped(Poi poi) {
		// The navigation buttons are hidden on each tap. Only the type 11 reply for this POI can
		// reveal them again.
		findViewById(R.id.MainMapDettButtNext).setVisibility(View.GONE);
		findViewById(R.id.MainMapDettButtPrev).setVisibility(View.GONE);
		findViewById(R.id.MainMapDettButtRfl).setVisibility(View.GONE);
		mPopupItemIsPoi = true;
		mPoiSubPage.getAdapter().setSelectedId(poi.getId());
		String dist = "";
		if (poi.getIsReferenced())
			dist = "Dist:" + Costants.writeDistance(poi.getDistanceFromRef());
		String text = String.format("%s %s %s", poi.getTitle(), dist, poi.getShortDescr());
		((TextView) findViewById(R.id.MainMapDettText)).setText(text);
		ImageButton ib = (ImageButton) findViewById(R.id.MainMapDettIcon);
		if (poi.hasMainImage()) {
			ib.setImageBitmap(poi.getMainImage());
		}
		else {
			// Without a cached image a placeholder is shown and a 96x96 image request is queued
			// under this activity's origin. The type 12 reply later swaps the icon.
			ib.setImageResource(R.drawable.icon);
			poi.makeMainImageRequest(mService.getHttpMan(), mHttpReqOrigin, 96, 96);
		}
		// Each tap also requests the POI info that drives the next, previous and related buttons.
		makePoiInfoRequest(poi.getId());
		
		mMapDetailsCont.setVisibility(View.VISIBLE);
	}

	public void onFriendTapped(Friend friend) {
		// Switches the popup icon to the friend choices dialog and clears any POI list selection,
		// so only the friend stays selected.
		mPopupItemIsPoi = false;
		
		mFriendsAdapter.setSelectedById(friend.getId());
		mPoiSubPage.getAdapter().clearSelection();
		TextView tv = (TextView) findViewById(R.id.MainMapDettText);
		ImageButton ib = (ImageButton) findViewById(R.id.MainMapDettIcon);

		
		tv.setText(friend.getName());
		if (friend.getIcon() == null) {
			ib.setImageResource(R.drawable.icon);
		}
		else {
			ib.setImageBitmap(friend.getIcon());
		}
		mMapDetailsCont.setVisibility(View.VISIBLE);
	}


	public void onDriveTo (String title, Location loc) {
		Log.d("WalkingAboutActivity", "onDriveTo: "+title);
		// Hands a navigation URI with the location's latitude and longitude to whichever activity
		// handles it. The title is only logged.
		Intent i = new Intent(Intent.ACTION_VIEW, 
				Uri.parse("google.navigation:q="+ loc.getLatitude()+","+loc.getLongitude()));
		startActivity(i);		
	}
	
	/**
	 * get directions to fixed point
	 * @param poi
	 */
	public void directionsToPoi(Poi poi) {
		// null clears the POI target, hides the bar and restores 2000 ms. Either way the friend
		// target is cleared.
		mGetDirectPoi = poi;
		mGetDirectFriend = null;
		if (poi != null) {
			String text = poi.getTitle() + "\n";
			text += "Dist:" + Costants.writeDistance(poi.getDistanceFromRef());
			((TextView)findViewById(R.id.MainGetDirTitle)).setText(text);
			if (mGetDirectLayout.getVisibility() == View.GONE) {
				mGetDirectLayout.setVisibility(View.VISIBLE);
			}
			// A target speeds the timer to 450 ms so the arrow follows turning, until
			// onPageFlipped or a null target sets it again.
			if (mTimerTime != 450) {
				mTimerTime = 450;
			}
		}
		else {
			if (mGetDirectLayout.getVisibility() == View.VISIBLE) {
				mGetDirectLayout.setVisibility(View.GONE);
			}
			if (mTimerTime != 2000) {
				mTimerTime = 2000;
			}
		}
	}
	
	/**
	 * get directions to a specific friend
	 * @param friend
	 */
	public void directionsToFriend(Friend friend) {
		// Unlike directionsToPoi, a non-null friend does not clear mGetDirectPoi. With both set,
		// the timer draws the POI angle and then overwrites it with the friend's.
		mGetDirectFriend = friend;
		if (friend != null) {
			String text = friend.getName() + "\n";
			
			// The distance shown is from the friend's location to the own location held by the
			// friends adapter, so that location must be set.
			text += "Dist:" + Costants.writeDistance(friend.getLocation().distanceTo(mFriendsAdapter.getMyLocation()));
			((TextView)findViewById(R.id.MainGetDirTitle)).setText(text);
			if (mGetDirectLayout.getVisibility() == View.GONE) {
				mGetDirectLayout.setVisibility(View.VISIBLE);
			}
			if (mTimerTime != 450) {
				mTimerTime = 450;
			}
		}
		else {
			if (mGetDirectLayout.getVisibility() == View.VISIBLE) {
				mGetDirectLayout.setVisibility(View.GONE);
			}
			if (mTimerTime != 2000) {
				mTimerTime = 2000;
			}
		}
		
	}
	
	/**
	 * show the dialog for sub page choice
	 */
	private void pageSelectDialog() {
		// Any open selector is dismissed first, so at most one exists; dismissPageSelectDialog also
		// nulls the field.
		if (mPageSelectDialog != null) {
			// Dismissing first keeps at most one selector open; each choice in onClick dismisses
			// it again.
			dismissPageSelectDialog();
		}
		mPageSelectDialog = new Dialog(this);
		mPageSelectDialog.setContentView(R.layout.view_select_dialog);
		mPageSelectDialog.findViewById(R.id.Page0SelectDialog).setOnClickListener(this);
		mPageSelectDialog.findViewById(R.id.Page1SelectDialog).setOnClickListener(this);
		mPageSelectDialog.findViewById(R.id.Page2SelectDialog).setOnClickListener(this);
		mPageSelectDialog.findViewById(R.id.Page3SelectDialog).setOnClickListener(this);
		mPageSelectDialog.findViewById(R.id.Page4SelectDialog).setOnClickListener(this);
		mPageSelectDialog.setTitle(R.string.MainSelectViewDialogTitle);
		Log.d("WalkingAboutActivity", "onClick MainCurrentPage dialog show");
		mPageSelectDialog.show();
	}
	
	private void dismissPageSelectDialog() {
		if (mPageSelectDialog != null) {
			mPageSelectDialog.dismiss();
			mPageSelectDialog = null;
		}
	}
	
	/**
	 * Flip to a specified page
	 * @param page
	 */
	private void flipToPage(int page) {
		getActionBar().setSelectedNavigationItem(page);
	}
	
	/**
	 * Just set some variables when a page has been set
	 * @param page
	 */
	private void onPageFlipped(int page) {
		// The POI page, or a POI target, sets 500 ms; otherwise 2000 ms. For example, flipping to
		// the map with a POI target still set gives 500 ms, replacing the 450 ms set by
		// directionsToPoi, while a friend target alone gives 2000 ms.
		if (page != FLIP_PAGE_POIS && mGetDirectPoi == null)
			mTimerTime = 2000;
		else
			mTimerTime = 500;

		for (int i=0; i<mSubPages.size(); i++) {
			mSubPages.get(i).onPageFlipped(page);
		}
	}
	
	
	/**
	 * show dialog for choosing filter 
	 */
	public void buildFilterChoices(View v) {
		buildFilterChoices();
		mDrawerLayout.closeDrawers();
	}	
	
	/**
	 * show dialog for choosing filter 
	 */
	private void buildFilterChoices() {
		// Row 0 is the "disable filter" entry, so each real filter sits one row below its index in
		// the service list.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice);
		PoiFilterList filters = mService.getFilters();
		adapter.add(getString(R.string.MainDisableFilter));
		for (int i = 0; i < filters.size(); i++) {
			adapter.add(filters.get(i).getName());
		}
	
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.MainActionsFilter));
		// The selected filter index is shifted by one to a row. For example, -1 (no filter) checks
		// row 0, and filter 2 checks row 3.
		alert.setSingleChoiceItems(adapter, mService.getSelectedFilter()+1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				filterChoiceSelected(which);
			}
			
		});
		alert.setNeutralButton(R.string.WClose, null);
		alert.show();
	}
	
	/**
	 * show dialog for choosing channel 
	 */
	public void buildChannelsChoices(View v) {
		buildChannelsChoices();
		mDrawerLayout.closeDrawers();
	}
	
	/**
	 * show dialog for choosing channel 
	 */
	private void buildChannelsChoices() {
		// Only valid groups are listed. rows maps each dialog row back to its index in the full
		// list; for example, valid groups at 0 and 2 give rows [0, 2].
		final GroupList groups = mService.getGroups();
		if (groups != null) {
			int j = 0;
			int size = groups.countValidGroups();
			boolean [] selected = new boolean[size];
			CharSequence [] items = new CharSequence[size];
			final int [] rows = new int[size];
			
			for (int i = 0; i < groups.size(); i++) {
				if (groups.get(i).isValid()) {
					// Each tick is written to the group at once through setSearchIn, so closing
					// the dialog without Accept keeps the changes but skips the refresh.
					rows[j] = i;
					selected[j] = groups.get(i).isSearchIn();
					items[j++] = groups.get(i).getGroupTitle();
				}
			}
	
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.channelChooserTitle));
			alert.setMultiChoiceItems(items, selected, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which,
						boolean status) {
					Log.d("WalkingAboutActivity", "buildChannelsChoices.onClick clicked " + which + " " + groups.size());
					if (which <= groups.size()) {
						groups.get(rows[which]).setSearchIn(status);
						Log.d("WalkingAboutActivity", "buildChannelsChoices.onClick clicked " + which + "/ group:" 
									+ groups.get(rows[which]).getGroupTitle() + " status:" + status);
					}
				}
				
			});
			// Accept re-requests POIs with the groups as they now stand.
			alert.setPositiveButton(R.string.WAccept, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					refreshPois(false,"");
				}
			});
		
			alert.show();
		}
		else {			
			Log.e("WalkingAboutActivity", "buildChannelsChoices user groups not yet received. Giving up");
		}
	}
	
	/**
	 * a poi filter has been selected
	 * @param which
	 */
	private void filterChoiceSelected(int which) {
		// Converts the dialog row back to a filter index: row 0 becomes -1 (none) and row 3
		// becomes filter 2.
		mService.setSelectedFilter(which-1);
		refreshPois(false,"");
	}
	
	public void refreshPois(boolean fromVocal, final String search, int distIndex) {
		if (! mService.hasLocation()) {
			Toast.makeText(getApplicationContext(), getString(R.string.MainNoLocationMsg), Toast.LENGTH_LONG).show();
		}
		else {
			PoiFilter pf;
			// With no filter selected, a new default PoiFilter supplies the id that is sent.
			if (mService.getSelectedFilter() == -1)
				pf = new PoiFilter(); // create 'none' filter
			else
				pf = mService.getFilters().get(mService.getSelectedFilter());
			int filter = pf.getId();			
			String usesearch = search;
			// An empty search is sent as null, so the service gets no text criterion.
			if (usesearch.length() == 0)
				usesearch = null;

 			// distIndex must be a valid index of R.array.MainDistanceSearchConv. An index outside
 			// it throws ArrayIndexOutOfBoundsException before any request is sent.
 			int [] distConv = getResources().getIntArray(R.array.MainDistanceSearchConv);
 			int dist = distConv[distIndex];
			
			Log.e("REQUEST UPDATE:", dist + "");
			// The fourth argument is 0 when no filter is chosen and 1 otherwise; the filter id is
			// passed either way.
			if (mService.getSelectedFilter() == -1) {
				/* no filter selected: do not mess WHERE clause */
				mService.requestUpdatePois(usesearch, dist, filter, 0, fromVocal);
			}
			else {
				mService.requestUpdatePois(usesearch, dist, filter, 1, fromVocal);
			}
		}

	}
	
	private void refreshPois(boolean fromVocal, final String search) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// This is the index stored by buildDistanceChoices, or the default when nothing has been
		// stored yet.
		int selection = prefs.getInt(SELECTED_DISTANCE, WalkingAboutServ.SELECTED_DISTANCE_DEFAULT);
		
		refreshPois(fromVocal, search, selection);
		
	}
	
	/**
	 * send email 
	 * @param userid
	 * @param dialog
	 */
	private void sendMailTo(int userid, Dialog dialog) {
		// The subject and text are read from the dialog that was clicked, not from mCurrentDialog.
		String subject = ((EditText) dialog.findViewById(R.id.DlgMailWriteSubject)).getText().toString();
		String text = ((EditText) dialog.findViewById(R.id.DlgMailWriteText)).getText().toString();

		HttpdRequest req = MailsList.makeSendRequest(userid, subject, text); 
		req.setOrigin(mHttpReqOrigin);
		// This origin type gets no handling of its own in onHttpRequestReceived; its reply reaches
		// the sub pages only.
		req.setOriginType(MailSubPage.REQ_MAIL_SEND);
		mService.getConnectionServ().getHttpMan().appendHiRequest(req);
	}
	
	private void sendVocalNote(Intent data) {
		Log.d("WalkingAboutActivity", "sendVocalNote attach:"+data.getDataString());
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);

		String userid = "Id utente non disponbile";
		try {
			// If the service or a getter throws, the placeholder text set above stays in the mail.
			userid = String.valueOf(mService.getConnectionServ().getUserId());
		}catch (Exception e) {}
		String usertext = "Anonimo";
		try {
			usertext = mService.getConnectionServ().getUserDescription();
		}catch (Exception e) {}
		
		String emaildest = p.getString(getString(R.string.PrefsTrackingEmailKey), "");
		
		// A bound service is needed here. A null location leaves only the coordinates heading in
		// the body.
		Location l = mService.getLocation();

		Log.d("WalkingAboutActivity", "sendVocalNote email to:"+emaildest);
		String mailtext = "Georeferenced note fro WalkingAbout\n\n";
		mailtext += "Se sei al PC, basta un click su Download per ascoltare il messaggio con VLC (se non ce l\u2019hai, puoi installarlo da: http://www.softonic.it/s/vlc/italiano).\n\n";
		mailtext += "Anche tu puoi inviare e-mail vocali contemporaneamente a piu' Smartphone e/o PC e\n"
				+"PUOI FARE MOLTE ALTRE COSE ANCORA.\n"
				+"Download WalkingAbout per Android a questo indirizzo.\n"
				+"http://www.geonotes.example/?m=welcome&p=android\n\n";
		mailtext += "-------------------------------------\n\n";
		mailtext += "Id: "+userid+"\n";
		mailtext += "Nome utente: "+usertext+"\n";
		mailtext += "Coordinate: \n";
		if (l!= null) {
			mailtext += "http://maps.google.it/?ie=UTF8&hq=&ll="+l.getLatitude()+","+l.getLongitude()+"&spn=0.008243,0.021136&t=h&z=16\n";
			mailtext += "Latiudine: "+l.getLatitude()+"\n";
			mailtext += "Longitudine: "+l.getLongitude()+"\n";
		}
		
		ArrayList<Uri> uris = new ArrayList<Uri>();
		List<String> files = new ArrayList<String>();
		// The one recorded clip's data string becomes the single stream attached to the mail.
		files.add(data.getDataString());
		 Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		 sendIntent.setType("*/*");
		 sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {emaildest});
		 sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Nota vocale da "+usertext);
		 sendIntent.putExtra(Intent.EXTRA_TEXT, mailtext);
		 
		 for(String file:files){
		 uris.add(Uri.parse(file));
		 }
		 
		// The announcement happens only when the returned intent carries a true fromVocal extra;
		// the mail is sent either way.
		if (data.hasExtra("fromVocal") && data.getExtras().getBoolean("fromVocal")) {
			saySomething("Invio nota vocale");
		}
			sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		  startActivity(Intent.createChooser(sendIntent, "Email file"));
	}
	
	/**
	 * show dialog with the actions for the selected friend
	 */
	private void buildFriendChoices() {
		// The row clicked in this list is the index that WAFriendDialogListener switches on.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.MainFriendActions));
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.MainActionsFriend)); 
		alert.setAdapter(adapter, new WAFriendDialogListener(this));

		alert.setNeutralButton("Close", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		alert.show();
	}	
	
	/**
	 * Opens its URI string through a chooser, so the user picks the viewing app on each click.
	 */
	public class PoiBrowseListener implements View.OnClickListener {
		
		private String target;

        public PoiBrowseListener(String target) {
        	this.target = target;
        }
		
		@Override
		public void onClick(View v) {
			Uri uri = Uri.parse(target);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(uri);
			Intent chooser = Intent.createChooser(intent, "Open with");
			startActivity(chooser);
		}
		
	}
	
	/**
	 * Only the POI id is stored. It is looked up in the current overlay at click time, so if a
	 * later refresh dropped that POI the click does nothing.
	 */
	public class PoiNavListener implements View.OnClickListener {
		private int target;
		private WalkingAboutActivity waActivity;

        public PoiNavListener(int target, WalkingAboutActivity waActivity) {
        	this.target = target;
        	this.waActivity = waActivity;
        }
		
		@Override
		public void onClick(View v) {
			// When the POI is found, it is shown as if tapped (popup filled, info requested) and
			// the map moves to it.
			final Poi next = waActivity.mPoisOverlay.getById(target);
			if (next != null) {
				waActivity.onPoiTapped(next);
				waActivity.poiAnimateTo(next);
			}
		}		
	}
	
	/**
	 * The default has no home background; overriding classes can supply one.
	 */
	public Drawable homeBackGroundDrawable() {
		return null;
	}
	
	/**
	 * The -1 and null defaults are what onServiceConnectionStatusChanged passes to the service on
	 * each connect.
	 */
	public int getCustomFilterGroup() {
		return -1;
	}
	
	public int[] getCustomFilterGroups() {
		return null;
	}

	public Friend getmGetDirectFriend() {
		return mGetDirectFriend;
	}

	public void setmGetDirectFriend(Friend mGetDirectFriend) {
		this.mGetDirectFriend = mGetDirectFriend;
	}
	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The flipper is looked up again here, because this can run from onCreate before mFlipper
		// is assigned.
		mFlipper = (MyViewFlipper) findViewById(R.id.MainViewFlipper);
		mFlipper.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
		mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));

		// Tabs are told apart by their text, so the five tab labels must be distinct strings. The
		// in-animation listener calls onPageFlipped when the fade ends.
		if (tab.getText().equals(getResources().getText(R.string.loginTab))) {
			mFlipper.getInAnimation().setAnimationListener(mAnimListen);
			mFlipper.showChild(FLIP_PAGE_HOME, true);
		} else if (tab.getText().equals(getResources().getText(R.string.mapTab))) {
			mFlipper.getInAnimation().setAnimationListener(mAnimListen);
			mFlipper.showChild(FLIP_PAGE_MAP, true);
		} 
		else if  (tab.getText().equals(getResources().getText(R.string.poiTab))) {
			mFlipper.getInAnimation().setAnimationListener(mAnimListen);
			mFlipper.showChild(FLIP_PAGE_POIS, true);
		}
		else if  (tab.getText().equals(getResources().getText(R.string.friendsTab))) {
			mFlipper.getInAnimation().setAnimationListener(mAnimListen);
			mFlipper.showChild(FLIP_PAGE_FRIENDS, true);
		}
		else if  (tab.getText().equals(getResources().getText(R.string.mailTab))) {
			mFlipper.getInAnimation().setAnimationListener(mAnimListen);
			mFlipper.showChild(FLIP_PAGE_MAILS, true);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		
	}
	
private void handleVocalCommand () {
		
		// The prompt is spoken to the end before listening starts after 1000 ms.
		saySomething(R.string.actVoiceCommands_msgWaitForCommands);
		startListeningCommands(false);
		
	}

private TextToSpeech.OnInitListener mTextToSpeechListener = new TextToSpeech.OnInitListener() {
	
	@Override
	public void onInit(int status) {
		// On failure a toast is shown and no language is set; on success the engine speaks
		// Italian.
		if (status != TextToSpeech.SUCCESS) {
			Toast.makeText(WalkingAboutActivity.this, R.string.actReadText_msgLanguageInitializationFailed, Toast.LENGTH_SHORT).show();
		}
		else {
			// set default text-to-speech language
			mTextToSpeech.setLanguage(Locale.ITALY);
		}
	}
};


/*
 * event on tap
 */
protected AdapterView.OnItemClickListener mClickListener = new AdapterView.OnItemClickListener() {
	@Override
	public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		Log.d("WalkingAboutActivity", "onItemLongClick: long clicked item:");
		
		// Friend rows select the friend, clear any POI selection and open the friend actions. POI
		// rows only select. Both are then passed to the sub pages.
		int parentId = parent.getId();
    	if (parentId == R.id.MainFriendsList) {
    		mFriendsAdapter.setSelected(position);
    		mPoiSubPage.getAdapter().clearSelection();
    		buildFriendChoices();
    	}
    	else if (parentId == R.id.MainPoisListView) {
    		mPoiSubPage.getAdapter().setSelectedIndex(position);
    	}
    	for (int i=0; i<mSubPages.size(); i++) {
			mSubPages.get(i).onClickListened(parent.getId(), position);
		}
	}
};

	private DrawerLayout mDrawerLayout; 

	/**
	 * The dialog checks the stored index, or the service default when none is stored yet.
	 */
	private void buildDistanceChoices() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.MainDistanceSearchText));

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.distanceChooserTitle));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int selection = prefs.getInt(SELECTED_DISTANCE, WalkingAboutServ.SELECTED_DISTANCE_DEFAULT);
		// Choosing a row refreshes with that index at once and stores it, so later plain refreshes
		// use it. For example, row 4 refreshes with R.array.MainDistanceSearchConv[4] and stores
		// 4.
		alert.setSingleChoiceItems(adapter, selection, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// do something with the selection
				refreshPois(false,"",which);
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(WalkingAboutActivity.this);
				SharedPreferences.Editor editor = prefs.edit();
				// commit writes synchronously, so the new index is stored before the toast
				// appears.
				editor.putInt(SELECTED_DISTANCE, which);
				editor.commit();
				
				dialog.dismiss();
				String[] distArray = getResources().getStringArray(R.array.MainDistanceSearchText);
				Toast.makeText(WalkingAboutActivity.this, "Distanza impostata a "+ distArray[which],
						Toast.LENGTH_SHORT).show();
				
			}

		});
		alert.setNeutralButton(R.string.WClose, null);
		alert.show();
	}	
	
	/**
	 * Maps drawer rows 0 to 3 to their dialogs or to adding a POI. Any other row only closes the
	 * drawer.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
            // The drawer closes after any row.
            if(position==DRAWER_SET_DISTANCE){
                buildDistanceChoices();
			}
            else if (position == DRAWER_FILTER_POI){
            	buildFilterChoices();
			}
            else if (position == DRAWER_SELECT_CHANNEL){
            	buildChannelsChoices();
			}
            else if (position == DRAWER_ADD_POI){
				menuEventAddPoi();
			}	
			mDrawerLayout.closeDrawers();
		}
	}
	
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// An open drawer is closed whenever the options menu opens, so the two never show
		// together.
		if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
			mDrawerLayout.closeDrawers();
		}
		return super.onMenuOpened(featureId, menu);
	}	
	
	public class WAFriendDialogListener implements DialogInterface.OnClickListener {

		WalkingAboutActivity activity;
		
		public WAFriendDialogListener (WalkingAboutActivity activity) {
			this.activity = activity;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Needs a selected friend. Row 0 opens the mail editor to that friend. Row 1 shows the
			// map and centres on the friend when a location exists. Row 2 starts navigation. Row 3
			// starts the direction bar. Other rows give a to-do toast.
			Friend friend = mFriendsAdapter.getSelectedFriend();
			switch (which) {
			case 0:
				mMailSubPage.setMailDestination(friend.getId());
				showDialog(DIALOG_MAIL_EDITOR);
				break;
			case 1:
				if (mFlipper.getDisplayedChild() != FLIP_PAGE_MAP) {
					getActionBar().setSelectedNavigationItem(FLIP_PAGE_MAP);
				}
				if (friend.hasLocation()) {
					mMap.getController().animateTo(friend.getGeoPoint());
				}
				break;
			case 2:
				if (friend.hasLocation()) {
					onDriveTo(friend.getName(), friend.getLocation(true));
				}
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.MainNoLocationMsg), Toast.LENGTH_LONG).show();
				}
				break;					
			case 3:
				if (friend.hasLocation()) {
					activity.directionsToFriend(friend);
				}
				else {
					Toast.makeText(getApplicationContext(), getString(R.string.MainNoLocationMsg), Toast.LENGTH_LONG).show();
				}
				break;
			default:
				Toast.makeText(getApplicationContext(), getString(R.string.MainToDo), Toast.LENGTH_LONG).show();
			}
		}

	}
	
	/** Method to handle an unknown command **/
	private void handleUnknownVocalCommand(ArrayList<String> suggestedWords) {

		// Unknown and bad-word commands listen again after the long 4000 ms wait.
		saySomething(R.string.actVoiceCommands_msgUnknowCommand);
		
		startListeningCommands(true);
		
	} // handleUnknownVocalCommand method ends
	
	private void handleBadWordsVocalCommand(ArrayList<String> suggestedWords) {

		saySomething(R.string.actVoiceCommands_msgBadWordsCommand);
		
		startListeningCommands(true);
		
	} // handleBadWordsVocalCommand method ends
	
	/**
	 * This is the only command path that ends the voice loop, since it does not start listening
	 * again.
	 */
	private void handleStopVocalCommand() {
		saySomething(R.string.actVoiceCommands_msgGoodbyeCommand);
		
	} // handleStopVocalCommand method ends
	
	/** Method to handle drive to friend command **/
	private void handleDriveToFriendVocalCommand(ArrayList<String> suggestedWords) {
		// Needs the friends adapter. Only "guidami" and "verso" are stripped, so for "portami da
		// stazione" the words "portami" and "stazione" stay, and "da" is dropped for being three
		// letters or fewer.
		List<Friend> friends = mFriendsAdapter.getFriends();
		if (friends == null) {
			Log.e("WalkingAboutActivity",
					"buildChannelsChoices user groups not yet received. Giving up");
		} else {
			if (friends.size() != 0) {
				String element = suggestedWords.get(0);
				String text = "";
				// Words of three letters or fewer are dropped, so "guidami verso la stazione
				// centrale" becomes "stazione centrale".
				for (String s : element.split(" ")) {
					if ((s.equalsIgnoreCase("guidami") || s
							.equalsIgnoreCase("verso"))) {

					} else {
						if (s.length()>3) {
							text += s + " ";
						}
						
					}
				}
				if (text.endsWith(" "))
					text = text.substring(0, text.length() - 1);

				// Zero, one or several matches choose among the three spoken outcomes; only a
				// single match with a known location starts navigation.
				ArrayList<Friend> founded = new ArrayList<Friend>();

				for (int i = 0; i < friends.size(); i++) {
					if (titleMatching(friends.get(i).getName(), text))
						founded.add(friends.get(i));
				}
				if (founded.size() == 0) {
					saySomething("Non ci sono amici corrispondenti a quello desiderato. Seleziona un amico dalla lista");
					getActionBar().setSelectedNavigationItem(FLIP_PAGE_FRIENDS);
					// With no or several matches the friends page is shown and
					// onPoisUpdated(false) rebuilds the POI overlay and list.
					onPoisUpdated(false);
					return;
				} else if (founded.size() == 1) {
					Friend f = founded.get(0);
					if (f.hasLocation()) {
						saySomething("Navigo verso " + f.getName());
						onDriveTo(f.getName(), f.getLocation(true));
						return;
					} else {
						saySomething(f.getName()
								+ " al momento non \u00e8 raggiungibile. Mi dispiace.");
						return;
					}
				} else {
					saySomething("Ho trovato "
							+ founded.size()
							+ " corrispondenti a quello desiderato. Usa la lista per attivare il navigatore");
					getActionBar().setSelectedNavigationItem(FLIP_PAGE_FRIENDS);
					onPoisUpdated(false);
					return;
				}

			} else {
				saySomething("Non ci sono amici disponibili");
				return;

			}
		}
	} // handleDriveToFriendVocalCommand method ends
	
	/** Method to handle drive to POI command **/
	private void handleDriveToPOIVocalCommand(ArrayList<String> suggestedWords) {
		// Same stripping as for friends, matched against POI titles. A single match navigates at
		// once; several matches re-search with the text and fromVocal set.
		PoiList poiList = mService.getPois();
		if (poiList == null) {
			Log.e("WalkingAboutActivity",
					"poi list not received. Giving up");
		} else {
			if (poiList.size() != 0) {
				String element = suggestedWords.get(0);
				String text = "";
				for (String s : element.split(" ")) {
					if ((s.equalsIgnoreCase("guidami") || s
							.equalsIgnoreCase("verso"))) {

					} else {
						if (s.length()>3) {
							text += s + " ";
						}						
					}
				}
				if (text.endsWith(" "))
					text = text.substring(0, text.length() - 1);

				ArrayList<Poi> founded = new ArrayList<Poi>();

				for (int i = 0; i < poiList.size(); i++) {
					if (titleMatching(poiList.get(i).getTitle(), text))
						founded.add(poiList.get(i));
				}
				if (founded.size() == 0) {
					saySomething("Non ci sono POI corrispondenti a quello desiderato");
					return;
				} else if (founded.size() == 1) {
					saySomething("Navigo verso " + founded.get(0).getTitle());
					onDriveTo(founded.get(0).getTitle(), founded.get(0).getLocation());
					return;
				} else {
					saySomething("Ho trovato "
							+ founded.size()
							+ " corrispondenti a quello desiderato. Usa la mappa per attivare il navigatore");
					// The fromVocal flag goes to the service request, so when the POI update
					// broadcast carries it back, onPoisUpdated reads the results aloud.
					refreshPois(true, text);
					return;
				}

			} else {
				saySomething("Non ci sono POI disponibili");
				return;

			}
		}
	} // handleDriveToPOIVocalCommand method ends
	
	/** Method to confront two strings by their words **/
	private boolean titleMatching(String title, String text) {
		// Two strings match when any word longer than three letters appears in both, ignoring
		// case. For example, "Museo Civico" matches "civico", but "Bar" never matches "bar"
		// because three-letter words are dropped.
		boolean ret = false;
		ArrayList<String> titleWords = new ArrayList<String>();
		ArrayList<String> searchedWords = new ArrayList<String>();

		for (String s : title.split(" ")) {
			if (s.length() > 3) {
				titleWords.add(s);
			}
		}

		for (String s : text.split(" ")) {
			if (s.length() > 3) {
				searchedWords.add(s);
			}
		}

		// The labelled break stops both loops at the first shared word, since one is enough.
		outer: for (String s : titleWords) {
			for (String ss : searchedWords) {
				if (s.equalsIgnoreCase(ss)) {
					ret = true;
					break outer;
				}
			}
		}

		return ret;
	} // titleMatching method ends
	
	/** Method to search friends names **/
	private String searchFriendsNames(ArrayList<String> suggestedWords) {
		// Strips the friend command words and words of three letters or fewer, each kept word
		// followed by a space. For example, "direzione amico stazione centrale" gives "stazione
		// centrale ", and titleMatching's split ignores the trailing space.
		String element = suggestedWords.get(0);
		String text = "";
		for (String s : element.split(" ")) {
			if ((s.equalsIgnoreCase("direzione")
					|| s.equalsIgnoreCase("amici")
					|| s.equalsIgnoreCase("centra")
					|| s.equalsIgnoreCase("invia")
					|| s.equalsIgnoreCase("messaggio") || s
						.equalsIgnoreCase("amico"))) {

			} else {
				if (s.length()>3) {
					text += s + " ";
				}				
			}
		}
		text.trim();
		return text;

	} // searchFriendsNames method ends
	
	/** Method to handle friend direction command **/
	private void handleGetFriendDirectionVocalCommand(ArrayList<String> suggestedWords) {
		List<Friend> friends = mFriendsAdapter.getFriends();
		if (friends == null) {
			Log.e("WalkingAboutActivity",
					"buildChannelsChoices user groups not yet received. Giving up");
		} else {
			if (friends.size() != 0) {

				// Matching then works as for driving: a single match with a location opens the
				// direction bar for that friend.
				String text = searchFriendsNames(suggestedWords);

				ArrayList<Friend> founded = new ArrayList<Friend>();

				for (int i = 0; i < friends.size(); i++) {
					if (titleMatching(friends.get(i).getName(), text))
						founded.add(friends.get(i));
				}
				if (founded.size() == 0) {
					saySomething("Non ci sono amici corrispondenti a quello desiderato. Seleziona un amico dalla lista");
					getActionBar().setSelectedNavigationItem(FLIP_PAGE_FRIENDS);
					onPoisUpdated(false);
					return;
				} else if (founded.size() == 1) {
					// A single friend without a location is only announced as unreachable; no
					// direction bar is shown.
					Friend f = founded.get(0);
					if (f.hasLocation()) {
						saySomething("Vai in direzione di " + f.getName());
						directionsToFriend(f);
						return;
					} else {
						saySomething(f.getName()
								+ " al momento non \u00e8 raggiungibile. Mi dispiace.");
						return;
					}
				} else {
					saySomething("Ho trovato "
							+ founded.size()
							+ " corrispondenti a quello desiderato. Usa la lista");
					getActionBar().setSelectedNavigationItem(FLIP_PAGE_FRIENDS);
					onPoisUpdated(false);
					return;
				}

			} else {
				saySomething("Non ci sono amici disponibili");
				return;

			}
		}
	} // handleGetFriendDirectionVocalCommand method ends
	
	/** Method to handle center friend command **/
	private void handleCenterFriendVocalCommand(ArrayList<String> suggestedWords) {
		// A single match with a location animates the map to the friend. analyzeSpeechResult has
		// already switched to the map page.
		List<Friend> friends = mFriendsAdapter.getFriends();
		if (friends == null) {
			Log.e("WalkingAboutActivity",
					"buildChannelsChoices user groups not yet received. Giving up");
		} else {
			if (friends.size() != 0) {

				String text = searchFriendsNames(suggestedWords);

				ArrayList<Friend> founded = new ArrayList<Friend>();

				for (int i = 0; i < friends.size(); i++) {
					if (titleMatching(friends.get(i).getName(), text))
						founded.add(friends.get(i));
				}
				if (founded.size() == 0) {
					saySomething("Non ci sono amici corrispondenti a quello desiderato. Seleziona un amico dalla lista");
					getActionBar().setSelectedNavigationItem(FLIP_PAGE_FRIENDS);
					onPoisUpdated(false);
					return;
				} else if (founded.size() == 1) {
					Friend f = founded.get(0);
					if (f.hasLocation()) {
						saySomething("Mappa centrata su " + f.getName());
						mMap.getController().animateTo(f.getGeoPoint());
						return;
					} else {
						saySomething(f.getName()
								+ " al momento non \u00e8 raggiungibile. Mi dispiace.");
						return;
					}
				} else {
					saySomething("Ho trovato "
							+ founded.size()
							+ " corrispondenti a quello desiderato. Usa la lista");
					getActionBar().setSelectedNavigationItem(FLIP_PAGE_FRIENDS);
					onPoisUpdated(false);
					return;
				}

			} else {
				saySomething("Non ci sono amici disponibili");
				return;

			}
		}
	} // handleCenterFriendVocalCommand method ends
	
	/** Method to handle send a message to friend command **/
	private void handleSendMessageFriendVocalCommand(
			ArrayList<String> suggestedWords) {
		// Unlike the other friend commands, a single match is used even without a location,
		// because mail needs no position.
		List<Friend> friends = mFriendsAdapter.getFriends();
		if (friends == null) {
			Log.e("WalkingAboutActivity",
					"buildChannelsChoices user groups not yet received. Giving up");
		} else {
			if (friends.size() != 0) {

				String text = searchFriendsNames(suggestedWords);

				ArrayList<Friend> founded = new ArrayList<Friend>();

				for (int i = 0; i < friends.size(); i++) {
					if (titleMatching(friends.get(i).getName(), text))
						founded.add(friends.get(i));
				}
				if (founded.size() == 0) {
					saySomething("Non ci sono amici corrispondenti a quello desiderato. Seleziona un amico dalla lista");
					getActionBar().setSelectedNavigationItem(FLIP_PAGE_FRIENDS);
					onPoisUpdated(false);
					return;
				} else if (founded.size() == 1) {
					Friend f = founded.get(0);
					saySomething("Ho trovato " + f.getName()
							+ ". Scrivi il messaggio.");
					mMailSubPage.setMailDestination(f.getId());
					mFriendsAdapter.setSelectedById(f.getId());
					// showDialog is called directly here, not through myShowDialog. The editor's
					// Send button does not depend on mLastDialogShow.
					showDialog(DIALOG_MAIL_EDITOR);
					return;
				} else {
					saySomething("Ho trovato "
							+ founded.size()
							+ " corrispondenti a quello desiderato. Usa la lista");
					getActionBar().setSelectedNavigationItem(FLIP_PAGE_FRIENDS);
					onPoisUpdated(false);
					return;
				}

			} else {
				saySomething("Non ci sono amici disponibili");
				return;

			}
		}
	} // handleSendMessageFriendVocalCommand method ends
	
	/** Method to handle filter by channel command **/
	private void handleFilterByChannelVocalCommand(
			ArrayList<String> suggestedWords) {
		// Strips "seleziona" and "canale" and short words, then matches group titles. For example,
		// "seleziona canale sport" looks for "sport".
		GroupList groups = mService.getGroups();
		if (groups == null) {
			Log.e("WalkingAboutActivity",
					"buildChannelsChoices user groups not yet received. Giving up");
		} else {
			if (groups.size() != 0) {

				String element = suggestedWords.get(0);
				String text = "";
				for (String s : element.split(" ")) {
					if ((s.equalsIgnoreCase("seleziona")
							|| s.equalsIgnoreCase("canale"))) {

					} else {
						if (s.length()>3) {
							text += s + " ";
						}						
					}
				}
				if (text.endsWith(" "))
					text = text.substring(0, text.length() - 1);

				ArrayList<Group> founded = new ArrayList<Group>();

				for (int i = 0; i < groups.size(); i++) {
					if (titleMatching(groups.get(i).getGroupTitle(), text))
						founded.add(groups.get(i));
				}
				if (founded.size() == 0) {
					saySomething("Non ci sono canali corrispondenti a quello desiderato.");
					buildChannelsChoices();
					return;
				} else if (founded.size() == 1) {
					// A single match only turns that group on; other groups keep their current
					// state before the refresh.
					founded.get(0).setSearchIn(true);
					saySomething("Il canale "
							+ founded.get(0).getGroupTitle()
							+ " \u00e8 stato selezionato");
					refreshPois(false, "");
					saySomething(R.string.actVoiceCommands_msgWaitForCommands);
					startListeningCommands(true);
					return;
				} else {
					saySomething("Ho trovato "
							+ founded.size()
							+ " canali corrispondenti a quello desiderato. Usa la lista per selezionarli");
					buildChannelsChoices();
					return;
				}

			} else {
				saySomething("Non ci sono canali disponibili");
				return;

			}
		}
	} // handleFilterByChannelVocalCommand method ends
	
	/** Method to handle POI direction command **/
	private void handleGetPOIDirectionVocalCommand(
			ArrayList<String> suggestedWords) {
		// A single match opens the direction bar for that POI, which sets the 450 ms timer.
		PoiList poiList = mService.getPois();
		if (poiList == null) {
			Log.e("WalkingAboutActivity",
					"poi list not received. Giving up");
		} else {
			if (poiList.size() != 0) {
				String element = suggestedWords.get(0);
				String text = "";
				for (String s : element.split(" ")) {
					if ((s.equalsIgnoreCase("direzione") || s
							.equalsIgnoreCase("poi"))) {

					} else {
						if (s.length()>3) {
							text += s + " ";
						}						
					}
				}
				if (text.endsWith(" "))
					text = text.substring(0, text.length() - 1);

				ArrayList<Poi> founded = new ArrayList<Poi>();

				for (int i = 0; i < poiList.size(); i++) {
					if (titleMatching(poiList.get(i).getTitle(), text))
						founded.add(poiList.get(i));
				}
				if (founded.size() == 0) {
					saySomething("Non ci sono POI corrispondenti a quello desiderato");
					return;
				} else if (founded.size() == 1) {
					saySomething("Direzione per il poi "
							+ founded.get(0).getTitle());
					directionsToPoi(founded.get(0));
					return;
				} else {
					saySomething("Ho trovato "
							+ founded.size()
							+ " corrispondenti a quello desiderato. Usa la mappa");
					refreshPois(true, text);
					return;
				}

			} else {
				saySomething("Non ci sono POI disponibili");
				return;

			}
		}
	} // handleGetPOIDirectionVocalCommand method ends
	
	/** Method to handle find command **/
	private void handleFindVocalCommand(ArrayList<String> suggestedWords) {
		// Unlike the other handlers, no length filter is applied here, so "trova la stazione"
		// searches for "la stazione".
		String element = suggestedWords.get(0);
		String text = "";
		for (String s : element.split(" ")) {
			if ((s.equalsIgnoreCase("trova") || s.equalsIgnoreCase("cerca") || s
					.equalsIgnoreCase("dov'\u00e8"))) {

			} else {
				text += s + " ";
			}
		}
		if (text.endsWith(" "))
			text = text.substring(0, text.length() - 1);

		// With fromVocal set, the results are read aloud when the POI update broadcast returns.
		refreshPois(true, text);
		return;

	} // handleFindVocalCommand method ends
	
	/** Method to handle refresh command **/
	private void handleRefreshVocalCommand(ArrayList<String> suggestedWords) {
		refreshPois(false, "");
		saySomething("Lista poi aggiornata");
		return;

	} // handleRefreshVocalCommand method ends

	/** Method to handle POI info command **/
	private void handlePoiInfoVocalCommand(ArrayList<String> suggestedWords) {
		// A single match opens the details activity with fromVocal true. Listening does not
		// restart from here.
		PoiList poiList = mService.getPois();
		if (poiList == null) {
			Log.e("WalkingAboutActivity",
					"poi list not received. Giving up");
		} else {
			if (poiList.size() != 0) {
				String element = suggestedWords.get(0);
				String text = "";
				for (String s : element.split(" ")) {
					if ((s.equalsIgnoreCase("informazioni"))) {

					} else {
						if (s.length()>3) {
							text += s + " ";
						}						
					}
				}
				if (text.endsWith(" "))
					text = text.substring(0, text.length() - 1);

				ArrayList<Poi> founded = new ArrayList<Poi>();

				for (int i = 0; i < poiList.size(); i++) {
					if (titleMatching(poiList.get(i).getTitle(), text))
						founded.add(poiList.get(i));
				}
				if (founded.size() == 0) {
					saySomething("Non ci sono POI corrispondenti a quello desiderato");
					return;
				} else if (founded.size() == 1) {
					saySomething("Apro i dettagli di "
							+ founded.get(0).getTitle());
					// Needs no service call; the details activity gets the POI id and the voice
					// flag as extras.
					showPoiDetails(founded.get(0).getId(), true);
				} else {
					saySomething("Ho trovato "
							+ founded.size()
							+ " corrispondenti a quello desiderato. Usa la mappa e il menu per vedere i dettagli");
					refreshPois(true, text);
					return;
				}
				return;

			} else {
				saySomething("Non ci sono POI disponibili");
				return;

			}
		}
	} // handlePoiInfoVocalCommand method ends
	
	/** Method to handle list POI command **/
	private void handleListPOIVocalCommand() {
		// Switches to the POI page and rebuilds the overlay and adapter from the service list
		// before reading from it.
		getActionBar().setSelectedNavigationItem(FLIP_PAGE_POIS);
		onPoisUpdated(false);
		PoiList pl = mPoiSubPage.getAdapter().getList();
		if (pl.size() != 0) {
			// At most five titles are read, taken from the start of the adapter's list. For
			// example, 12 POIs read 5 and 3 POIs read 3.
			int min = Math.min(pl.size(), 5);
			saySomething("La lista contiene " + pl.size()
					+ " POI. Leggo i " + min + " pi\u00f9 vicini");
			for (int i = 0; i < min; i++) {
				saySomething(pl.get(i).getTitle() + " a "
						+ Costants.speakDistance(pl.get(i).getDistanceFromRef()) + ".");
			}
			saySomething(R.string.actVoiceCommands_msgWaitForCommands);
			startListeningCommands(true);
		} else {
			saySomething("La lista non contiene POI. Aumenta la distanza. Che distanza vuoi impostare?");
			startListeningDistance(false);
		}

		return;
	} // handleListPOIVocalCommand method ends
	
	/** Method to handle set distance command **/
	private void handleSetDistanceVocalCommand() {
		saySomething("Che distanza vuoi impostare?");
		startListeningDistance(false);

		return;
	} // handleSetDistanceVocalCommand method ends
	
	/** Method to analyze the speech result **/
	private void analyzeSpeechResult(int resultCode, Intent data) {
		if (RESULT_OK != resultCode) {
			// if the result is not OK
			Toast.makeText(WalkingAboutActivity.this,
					R.string.common_msgListeningError, Toast.LENGTH_SHORT)
					.show();

		} else if (RESULT_OK == resultCode) {
			// get list of matching words
			ArrayList<String> suggestedWords = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			// The tests run in this order and the first hit wins, so a phrase with "menu" anywhere
			// is always the menu command. "informazioni" is tested before "trova" or "cerca", so
			// "cerca informazioni" is read as POI info.
			if (isMenuVocalCommand(suggestedWords)) {
				handleMenuVocalCommand();
			}
			else if (isPoiInfoVocalCommand(suggestedWords)) {
				handlePoiInfoVocalCommand(suggestedWords);
			}
			else if (isSendVocalNoteCommand(suggestedWords)) {
				menuEventSendVocalNote(true);
			}
			else if (isSetDistanceCommand(suggestedWords)) {
				handleSetDistanceVocalCommand();
			}
			else if (isListPOICommand(suggestedWords)) {
				handleListPOIVocalCommand();
			}
			else if (isWhatIsThisCommand(suggestedWords)) {
				menuEventWhatIsThis();
			}
			else if (isFindCommand(suggestedWords)) {
				handleFindVocalCommand(suggestedWords);
			}
			else if (isFilterByChannelCommand(suggestedWords)) {
				handleFilterByChannelVocalCommand(suggestedWords);
			}
			else if (isDriveToFriendCommand(suggestedWords)) {
				handleDriveToFriendVocalCommand(suggestedWords);
			}
			else if (isDriveToPOICommand(suggestedWords)) {
				handleDriveToPOIVocalCommand(suggestedWords);
			}
			else if (isGetFriendDirectionCommand(suggestedWords)) {
				handleGetFriendDirectionVocalCommand(suggestedWords);
			}
			else if (isRefreshCommand(suggestedWords)) {
				handleRefreshVocalCommand(suggestedWords);
			}
			else if (isGetPOIDirectionCommand(suggestedWords)) {
				handleGetPOIDirectionVocalCommand(suggestedWords);
			}
			else if (isStopVocalCommand(suggestedWords)) {
				handleStopVocalCommand();
			}
			else if (isNewPoiVocalCommand(suggestedWords)) {
				menuEventAddPoi(true);
			}	
			else if (isCenterFriendVocalCommand(suggestedWords)) {
				if (mFlipper.getDisplayedChild() != FLIP_PAGE_MAP) {
					getActionBar().setSelectedNavigationItem(FLIP_PAGE_MAP);
				}
				handleCenterFriendVocalCommand(suggestedWords);
			}
			else if (isSendMessageFriendVocalCommand(suggestedWords)) {
				if (mFlipper.getDisplayedChild() != FLIP_PAGE_FRIENDS) {
					getActionBar().setSelectedNavigationItem(FLIP_PAGE_FRIENDS);
				}
				handleSendMessageFriendVocalCommand(suggestedWords);
			}
			else if (containsBadWords(suggestedWords)) {
				handleBadWordsVocalCommand(suggestedWords);
			}
			else {
				handleUnknownVocalCommand(suggestedWords);
			}
			
					
		} // else ends
	} // analyzeSpeechResult method ends

	/**
	 * Each line is spoken to the end before the next, and listening then restarts after 4000 ms.
	 */
	private void handleMenuVocalCommand() {
		saySomething("I comandi vocali a tua disposizione sono: ");
		saySomething("Invia una nota vocale; ");
		saySomething("Imposta la distanza; ");
		saySomething("Elenca POI ");
		saySomething("Cos'\u00e8 quello? ");
		saySomething("Trova ");
		saySomething("Seleziona un canale ");
		saySomething("Portami da  ");
		saySomething("Dammi la direzione di un amico ");
		saySomething("Dammi la direzione di un POI ");
		saySomething("esci ");
		saySomething(R.string.actVoiceCommands_msgWaitForCommands);
		startListeningCommands(true);
	} // handleMenuVocalCommand method ends

	/** Method to analyze distance result **/
	private void analyzeDistanceResult(int resultCode, Intent data) {
		if (RESULT_OK != resultCode) {
			// if the result is not OK
			Toast.makeText(WalkingAboutActivity.this,
					R.string.common_msgListeningError, Toast.LENGTH_SHORT)
					.show();

		} else if (RESULT_OK == resultCode) {
			// get list of matching words
			ArrayList<String> suggestedWords = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			// The tests run in this order and the first hit wins. Because containsWord matches
			// substrings, a number must be tested before any shorter number it contains, which is
			// why "50 chilometri" comes before "5 chilometri". "metri" is also found inside
			// "chilometri", and "100" inside "1000", so those two branches rule the other out.
			if ((containsWord(suggestedWords, "150") >= 0)
					&& (containsWord(suggestedWords, "metri") >= 0)) {
				// The third argument indexes R.array.MainDistanceSearchConv: 150 m is 0, 500 m is
				// 1, 1 km is 2, 5 km is 3, 10 km is 4, 50 km is 5, 100 km is 6 and 1000 km is 7.
				// Unlike the dialog in buildDistanceChoices, the voice path never stores the index
				// under SELECTED_DISTANCE, so the next plain refresh goes back to the stored one.
				refreshPois(false, "", 0);
				saySomething("Distanza impostata a 150 metri");
				saySomething(R.string.actVoiceCommands_msgWaitForCommands);
				startListeningCommands(true);
				return;
			} else if ((containsWord(suggestedWords, "1000") >= 0)
					&& (containsWord(suggestedWords, "metri") >= 0)
					&& (containsWord(suggestedWords, "chilometri") < 0)) {
				refreshPois(false, "", 2);
				saySomething("Distanza impostata a 1000 metri");
				saySomething(R.string.actVoiceCommands_msgWaitForCommands);
				startListeningCommands(true);
				return;
			} else if (((containsWord(suggestedWords, "un") >= 0) || (containsWord(
					suggestedWords, "uno") >= 0))
					&& (containsWord(suggestedWords, "chilometro") >= 0)) {
				refreshPois(false, "", 2);
				saySomething("Distanza impostata a un chilometro");
				saySomething(R.string.actVoiceCommands_msgWaitForCommands);
				startListeningCommands(true);
				return;
			} else if ((containsWord(suggestedWords, "500") >= 0)
					&& (containsWord(suggestedWords, "metri") >= 0)) {
				// Only this branch also selects the home tab before refreshing.
				getActionBar().setSelectedNavigationItem(FLIP_PAGE_HOME);
				refreshPois(false, "", 1);
				saySomething("Distanza impostata a 500 metri");
				saySomething(R.string.actVoiceCommands_msgWaitForCommands);
				startListeningCommands(true);
				return;
			} else if ((containsWord(suggestedWords, "dieci") >= 0)
					&& (containsWord(suggestedWords, "chilometri") >= 0)) {
				refreshPois(false, "", 4);
				saySomething("Distanza impostata a 10 chilometri");
				saySomething(R.string.actVoiceCommands_msgWaitForCommands);
				startListeningCommands(true);
				return;
			} else if ((containsWord(suggestedWords, "50") >= 0)
					&& (containsWord(suggestedWords, "chilometri") >= 0)) {
				refreshPois(false, "", 5);
				saySomething("Distanza impostata a 50 chilometri");
				saySomething(R.string.actVoiceCommands_msgWaitForCommands);
				startListeningCommands(true);
				return;
			} else if ((containsWord(suggestedWords, "5") >= 0)
					&& (containsWord(suggestedWords, "chilometri") >= 0)) {
				refreshPois(false, "", 3);
				saySomething("Distanza impostata a 5 chilometri");
				saySomething(R.string.actVoiceCommands_msgWaitForCommands);
				startListeningCommands(true);
				return;
			} else if (((containsWord(suggestedWords, "100") >= 0) || (containsWord(
					suggestedWords, "cento") >= 0))
					&& (containsWord(suggestedWords, "chilometri") >= 0)
					&& (containsWord(suggestedWords, "1000") < 0)) {
				refreshPois(false, "", 6);
				saySomething("Distanza impostata a 100 chilometri");
				saySomething(R.string.actVoiceCommands_msgWaitForCommands);
				startListeningCommands(true);
				return;
			} else if (((containsWord(suggestedWords, "1000") >= 0) || (containsWord(
					suggestedWords, "mille") >= 0))
					&& (containsWord(suggestedWords, "chilometri") >= 0)) {
				refreshPois(false, "", 7);
				saySomething("Distanza impostata a 1000 chilometri");
				saySomething(R.string.actVoiceCommands_msgWaitForCommands);
				startListeningCommands(true);
				return;
			} else {
				// An unrecognised distance listens again for a distance, not a command, after 6000
				// ms.
				saySomething("Distanza sconosciuta. Riprovare. Segli fra 150 metri, 500 metri, 1 chilometro, 5 chilometri, 10 chilometri, 50 chilometri, 100 chilometri, 1000 chilometri");
				startListeningDistance(true);
				return;
			}

		} // else ends
	} // analyzeDistanceResult method ends
	
	/**
	 * These predicates use containsWord, which matches substrings, so short keys also hit inside
	 * longer words. For example, "da" in isDriveToFriendCommand matches "strada", and "su" in
	 * isCenterFriendVocalCommand matches "sud".
	 */
	private boolean isMenuVocalCommand(ArrayList<String> suggestedWords) {
		return (containsWord(suggestedWords, "menu") >= 0);
	}
	
	private boolean isNewPoiVocalCommand(ArrayList<String> suggestedWords) {
		return (containsWord(suggestedWords, "nuovo") >= 0);
	}
	
	private boolean isCenterFriendVocalCommand(ArrayList<String> suggestedWords) {
		return ((containsWord(suggestedWords, "centra") >= 0) && (containsWord(
				suggestedWords, "su") >= 0))
				|| ((containsWord(suggestedWords, "centra") >= 0) && (containsWord(
						suggestedWords, "amico") >= 0));
	}
	
	private boolean isSendMessageFriendVocalCommand(
			ArrayList<String> suggestedWords) {
		return ((containsWord(suggestedWords, "messaggio") >= 0) && (containsWord(
				suggestedWords, "invia") >= 0));
	}
	
	private boolean isPoiInfoVocalCommand(ArrayList<String> suggestedWords) {
		return (containsWord(suggestedWords, "informazioni") >= 0);
	}
	
	private boolean isFilterByChannelCommand(ArrayList<String> suggestedWords) {
		return ((containsWord(suggestedWords, "filtra") >= 0) && (containsWord(
				suggestedWords, "canale") >= 0))
				|| ((containsWord(suggestedWords, "seleziona") >= 0) && (containsWord(
						suggestedWords, "canale") >= 0));
	}
	
	/**
	 * Needs both "portami" and "da" somewhere in the checked sentences, not necessarily next to
	 * each other.
	 */
	private boolean isDriveToFriendCommand(ArrayList<String> suggestedWords) {
		return ((containsWord(suggestedWords, "portami") >= 0) && (containsWord(
				suggestedWords, "da") >= 0));
	}
	
	private boolean isDriveToPOICommand(ArrayList<String> suggestedWords) {
		return ((containsWord(suggestedWords, "guidami") >= 0) && (containsWord(
				suggestedWords, "verso") >= 0));
	}
	
	private boolean isGetFriendDirectionCommand(ArrayList<String> suggestedWords) {
		return ((containsWord(suggestedWords, "direzione") >= 0) && (containsWord(
				suggestedWords, "amici") >= 0))
				|| ((containsWord(suggestedWords, "direzione") >= 0) && (containsWord(
						suggestedWords, "amico") >= 0));
	}

	private boolean isRefreshCommand(ArrayList<String> suggestedWords) {
		// "refresh" alone is enough; "aggiorna" needs "poi" as well.
		return ((containsWord(suggestedWords, "aggiorna") >= 0) && (containsWord(
				suggestedWords, "poi") >= 0)) || (containsWord(suggestedWords, "refresh") >= 0);
	}
	
	private boolean isGetPOIDirectionCommand(ArrayList<String> suggestedWords) {
		return ((containsWord(suggestedWords, "direzione") >= 0) && (containsWord(
				suggestedWords, "poi") >= 0));
	}
	
	/**
	 * Any one of the four words ends the voice loop. "niente" counts too, because the test matches
	 * substrings.
	 */
	private boolean isStopVocalCommand(ArrayList<String> suggestedWords) {
		return (containsWord(suggestedWords, "stop") >= 0)
				|| (containsWord(suggestedWords, "esci") >= 0)
				|| (containsWord(suggestedWords, "chiudi") >= 0)
				|| (containsWord(suggestedWords, "niente") >= 0);
	}
	
	private boolean isFindCommand(ArrayList<String> suggestedWords) {
		return (containsWord(suggestedWords, "trova") >= 0)
				|| (containsWord(suggestedWords, "cerca") >= 0)
				|| (containsWord(suggestedWords, "dov'\u00e8") >= 0);
	}
	
	private boolean isWhatIsThisCommand(ArrayList<String> suggestedWords) {
		// The keys are lowercased inside containsWord, so "Cosa" matches "cosa" in any case.
		return ((containsWord(suggestedWords, "Cosa") >= 0) && (containsWord(
				suggestedWords, "quello") >= 0))
				|| ((containsWord(suggestedWords, "Cosa") >= 0) && (containsWord(
						suggestedWords, "sto") >= 0) && (containsWord(
						suggestedWords, "indicando") >= 0))
				|| ((containsWord(suggestedWords, "Cosa") >= 0) && (containsWord(
						suggestedWords, "sto") >= 0) && (containsWord(
						suggestedWords, "puntando") >= 0));
	}
	
	private boolean isListPOICommand(ArrayList<String> suggestedWords) {
		return ((containsWord(suggestedWords, "cosa") >= 0) && (containsWord(
				suggestedWords, "c'\u00e8") >= 0))
				|| ((containsWord(suggestedWords, "elenca") >= 0) && (containsWord(
						suggestedWords, "poi") >= 0))
				|| ((containsWord(suggestedWords, "lista") >= 0) && (containsWord(
						suggestedWords, "poi") >= 0));
	}
	
	private boolean isSetDistanceCommand(ArrayList<String> suggestedWords) {
		return (containsWord(suggestedWords, "distanza") >= 0);
	}
	
	private boolean isSendVocalNoteCommand(ArrayList<String> suggestedWords) {
		return (containsWord(suggestedWords, "nota") >= 0)
				&& (containsWord(suggestedWords, "vocale") >= 0);
	}
	
	private boolean containsBadWords(ArrayList<String> suggestedWords) {
		// True when any checked word contains two consecutive asterisks; such input gets the
		// bad-words reply.
		return (containsWord(suggestedWords, "**") >= 0);
	}
	
	/** Method to say something, waiting until it has been spoken **/
	private void saySomething(String message) {
		// QUEUE_FLUSH would cut off speech still playing, so the loop below waits for the engine
		// to finish. That way consecutive calls are each heard in full.
		mTextToSpeech.speak(message, TextToSpeech.QUEUE_FLUSH, null);
		// The loop spins on the calling thread until isSpeaking turns false, so the caller does
		// not return while the message is being spoken.
		while (mTextToSpeech.isSpeaking()) {
			// Do nothing
		}
	}
	
	/** Method to say something **/
	private void saySomething(int resId) {
		saySomething(getString(resId));
	}
	
	/** Method to check if a word is contained in the sentences (every second sentence is checked) **/
	private int containsWord (ArrayList<String> sentences, String wordToSearch) {
		String singleSentence;
		String word;
		Object wordObject;
		
		StringTokenizer words;
		// Only even indices are checked. For example, ["trova museo", "cerca bar"] with "cerca"
		// returns -1, because index 1 is skipped.
		for (int i = 0; i < sentences.size(); i += 2) {
			singleSentence = sentences.get(i);
			words = new StringTokenizer(singleSentence);

			while (words.hasMoreElements()) {
				wordObject = words.nextElement();
				
				if (wordObject != null) {					
					word = wordObject.toString();
					
					// This is a substring test on each token, so "metri" is found in "chilometri"
					// and "100" in "1000".
					if (word.toLowerCase().contains(
						wordToSearch.toLowerCase())) {
						return i;
						
					}
				}
			} 
		}
		
		return -1;
	} // containsWord method ends
	
	/**
	 * Tells that there is no recogniser; called from the listening threads, so the toast is
	 * shown on the UI thread.
	 */
	private void showSpeechNotAvailable() {
		// The listening threads cannot show a toast themselves, so the toast is posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(),
						R.string.error_speech_to_text_not_available, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/** Method to start listening commands **/
	private void startListeningCommands(final boolean longWait) {
		final Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// Waits 4000 ms after spoken results or 1000 ms otherwise, then launches the
					// recogniser, whose result returns under REQUEST_VOICE_COMMANDS.
					if (longWait) {
						Thread.sleep(4000);
					} else {
						Thread.sleep(1000);
					}
				
				} catch (InterruptedException e) {
				}

				try {
					
					mSpeechManager.listenToSpeech(WalkingAboutActivity.this, 
							getString(R.string.actVoiceCommands_msgWaitForCommands), REQUEST_VOICE_COMMANDS);
				} catch (ActivityNotFoundException e) {
					showSpeechNotAvailable();
				}
			}
		});

		t.start();
	} // startListeningCommands method ends
	
	/** Method to start listening distance **/
	private void startListeningDistance(final boolean longWait) {
		final Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					// The retry after an unknown distance waits 6000 ms; the first prompt waits
					// 1000 ms. The result returns under REQUEST_VOICE_DISTANCE.
					if (longWait) {
						Thread.sleep(6000);
					} else {
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
				}

				try {
					mSpeechManager.listenToSpeech(WalkingAboutActivity.this, 
							getString(R.string.actVoiceCommands_msgWaitForDistance), REQUEST_VOICE_DISTANCE);
				} catch (ActivityNotFoundException e) {
					showSpeechNotAvailable();
				}
			}
		});

		t.start();
	} // startListeningDistance method ends
	
	private Animation.AnimationListener mAnimListen = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The icon id chosen here is not applied to any view.
			final View v = mFlipper.getCurrentView();
			int id = v.getId();
			int iconResId = 0;
			if (id == R.id.MainFlippedViewSub1) {
				iconResId = R.drawable.dialog_information;
			} else if (id == R.id.MainFlippedViewSub2) {
				iconResId = R.drawable.globe_22;
			} else if (id == R.id.MainFlippedViewSub3) {
				iconResId = R.drawable.marker_icon;
			} else if (id == R.id.MainFlippedViewSub4) {
				iconResId = R.drawable.system_users;
			} else if (id == R.id.MainFlippedViewSub5) {
				iconResId = R.drawable.internet_mail;
			}

			// Running onPageFlipped only after the fade ends means the timer interval and the sub
			// page notifications follow the finished flip, using the flipper's displayed child.
			onPageFlipped(mFlipper.getDisplayedChild());
		}
	};
	
	public void execLoginReqWrapper(String username, String password) {
		// Credentials are stored in the home sub page before the request, so a later login status
		// broadcast can find them. The NET_LOGGED_IN broadcast then selects the map again and
		// requests POIs.
		mHomeSubPage.setUsernamePassword(username, password);
		// Animate to next page of login flipper
		getActionBar().selectTab(map);
		// A bound service is needed; the login result arrives only later as a WA_NET_CHANGED
		// broadcast.
		mService.getConnectionServ().execLoginReq(username, password);
	}

}
