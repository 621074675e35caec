/*
 * Collects a new point of interest from a form or a spoken dialogue and sends it to the group
 * chosen in the spinner, through the bound WalkingAboutServ. onResume binds the service and
 * registers for the HTTP manager's OK and KO broadcasts. Once connected, the service supplies the
 * groups with role 20 for the spinner, the location that seeds the coordinate fields, and the
 * request originator that tags the insert request. When a reply for that originator arrives, the
 * returned idPoi keys the audio and photo uploads and the activity finishes. In vocal mode,
 * recogniser results for title, descriptions, channel and confirmation are posted to uiHandler,
 * and each step speaks its prompt and starts the next one.
 */
package biz.velnovia.wa_lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import biz.velnovia.wa_lib.async.UploadImageTask;
import biz.velnovia.wa_lib.groups.Group;
import biz.velnovia.wa_lib.groups.GroupList;
import biz.velnovia.wa_lib.pois.Poi;
import biz.velnovia.wa_lib.service.SpeechManager;
import biz.velnovia.wa_lib.service.WalkingAboutServ;

import com.talbetro.httpman.HttpManager;
import com.talbetro.httpman.HttpdRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements activity used for adding new pois. 
 * The activity must require a group to know where to send the newly created poi. 
 * Once the poi is created, attached media are uploaded (photos through UploadImageTask).
 *
 */
public class NewPoiActivity extends Activity implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
    /**
     * Private preferences file holding the last spinner position under STATE_GROUP, so the
     * selection survives leaving the activity, for example during a camera capture.
     */
    private static final String NEWPOI_PREFERENCES = "newPoiPrefs";
    /**
     * Key shared by the preferences and the saved-state Bundle; its value is a spinner position,
     * where 0 is the prompt item and 1 is the first group.
     */
    private static final String STATE_GROUP = "StateSelectedGroup";
    private static final String SHORT_TEXT = "ShortTextDescription";
    private static final String LONG_TEXT = "LongTextDescription";
    private static final String POI_LAT = "PoiLatitude";
    private static final String POI_LNG = "PoiLongitude";
    private static final String POI_TITLE = "NewPoiTitle";
    
    /**
     * Request codes passed to startActivityForResult; onActivityResult dispatches on them, and
     * each voice code from 101 to 105 belongs to one step of the spoken dialogue.
     */
    private static final int ACTIVITY_RECORD_SOUND = 1;
    private static final int ACTIVITY_IMAGE_CAPTURE = 2;
    private static final int REQUEST_TTS_CHECK = 100;
    private static final int REQUEST_VOICE_TITLE = 101;
    private static final int REQUEST_VOICE_SHORT_DESCRIPTION = 102;
    private static final int REQUEST_VOICE_LONG_DESCRIPTION = 103;
    private static final int REQUEST_VOICE_CHANNEL = 104;
    private static final int REQUEST_VOICE_SAVE = 105;
 
    /**
     * Position reapplied each time the spinner adapter is rebuilt on service connection; it is set
     * in onSaveInstanceState and when a spoken channel matches exactly one group.
     */
    private int lastSpinnerPosition = 0;
    private SpeechManager mSpeechManager;
    
    /**
     * Created on the main thread in each onCreate; handleMessage copies bundle values into the
     * widgets, so the voice steps update the form through the main looper.
     */
    public static Handler uiHandler;
    SharedPreferences settings = null; // Preferences to keep memory of last choosen group
    Poi mPoi = null; // work in progress poi
    Group mGroup = null;  // chosen group
    /**
     * True only when the launching intent carries the fromVocal extra set to true.
     */
    boolean fromVocal = false;
    
    /**
     * Guards the coordinate fields so they are filled from the service only on the first
     * connection; later rebinds in onResume keep the user's edits.
     */
    boolean initCoordinates = false;
	private TextToSpeech mTextToSpeech;
	
	/**
     * Listener class to initialize Text-to-Speech engine
     */
    private TextToSpeech.OnInitListener mTextToSpeechListener = new TextToSpeech.OnInitListener() {
        // Runs once the engine is ready: failure shows a toast and keeps the default language,
        // success switches to the Italian locale used by the spoken phrases.
        public void onInit(int status) {
            if (status != TextToSpeech.SUCCESS) {
                Toast.makeText(NewPoiActivity.this, R.string.actReadText_msgLanguageInitializationFailed, Toast.LENGTH_SHORT).show();
            } else {
                mTextToSpeech.setLanguage(Locale.ITALY);
            }
        }
    };
    
    
    Bitmap mSmallPhoto;
    /**
     * Null means nothing attached; onActivityResult sets them, and after a successful insert each
     * non-null path is uploaded.
     */
    String mFullPhotoPath = null;
    String mFullAudioPath = null;
    
    /**
     * Passed to makeInsertPoiRequest and used to pop only this activity's finished requests from
     * the manager.
     */
    private int mHttpReqOrigin = 0; // holds sent request origin to check proper responses
    private HttpManager mHttpReqOriginMan = null; // the request manager that gave mHttpReqOrigin
    
    /**
     * Method called on activity start
     * Builds the form and, if requested, starts the vocal poi creation.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        Log.d("NewPoiActivity", "onCreate");
        // A window feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.newpoi);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        findViewById(R.id.NewPoiAttachPahoto).setOnClickListener(this);
        findViewById(R.id.NewPoiAttachNote).setOnClickListener(this);
        findViewById(R.id.NewPoiSendPoi).setOnClickListener(this);
        ((Spinner)findViewById(R.id.NewPoiGroup)).setOnItemSelectedListener(this);
        // One Poi per activity instance; its fields are filled only when the send button runs.
        mPoi = new Poi();
        uiHandler =  new Handler()
        {

			@Override
			public void handleMessage(Message msg) {
				
				// Each message carries only the keys of one voice step; missing keys read as null
				// and are skipped below.
				Bundle bundle = msg.getData();
				
				String title = bundle.getString("title");
				String shortDesc = bundle.getString("shortDesc");
				String longDesc = bundle.getString("longDesc");
				String save = bundle.getString("save");
				ArrayList<String> channel = bundle.getStringArrayList("channel");
				
				// A field is overwritten only for a non-empty value, so a message with just a
				// short description leaves the title untouched.
				if((title != null) && !title.equals("")) {
					EditText edit = (EditText) findViewById(R.id.NewPoiTitle);
					edit.setText(title);
				}
				
				if((shortDesc != null) && !shortDesc.equals("")) {
					EditText edit = (EditText) findViewById(R.id.NewPoiShortText);
					edit.setText(shortDesc);
				}
				
				if((longDesc != null) && !longDesc.equals("")) {
					EditText edit = (EditText) findViewById(R.id.NewPoiLongText);
					edit.setText(longDesc);
				}
				
				// A non-empty suggestion list starts channel matching, which rebuilds the spinner
				// and moves the dialogue on to the confirmation step.
				if((channel != null) && (channel.size() > 0)) {
					handleFilterByChannelVocalCommand(channel);
				}
				
				// Any non-empty save value sends the poi by the same path as tapping the send
				// button, so the same checks on service, location and group apply.
				if((save != null) && !save.equals("")) {
					onClick(findViewById(R.id.NewPoiSendPoi));	
				}
				
			}
        	
        };
        // initialize coordinates
        initCoordinates = false;
        // The engine check uses REQUEST_TTS_CHECK; the engine is built on the application context
        // and gets its language in mTextToSpeechListener once ready.
        mSpeechManager = SpeechManager.getInstance();
        mSpeechManager.retrieveTTSEngineResources(this, REQUEST_TTS_CHECK);
        mTextToSpeech = mSpeechManager.createTTSEngine(getApplicationContext(), mTextToSpeechListener);
        
        // initializes preferences
        if(settings == null) {
            settings = getSharedPreferences(NEWPOI_PREFERENCES, MODE_PRIVATE);
        }
        
        // Default title is the current timestamp, replaced later by typed text or by a spoken
        // title.
        CharSequence currentDateTimeString = DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date());
    	((EditText)findViewById(R.id.NewPoiTitle)).setText(currentDateTimeString);
        
    	// hasExtra is tested first, so getExtras is non-null when read; the vocal dialogue then
    	// starts from VocalPoiCreator's onPostExecute on the UI thread.
    	if(getIntent().hasExtra("fromVocal") && getIntent().getExtras().getBoolean("fromVocal")) {
    		fromVocal = true;
    		new VocalPoiCreator(this).execute("");
    	}
    	
    }
    
    /**
     * QUEUE_FLUSH drops any speech still queued; the loop then polls isSpeaking and blocks the
     * calling thread until playback ends, so consecutive calls are heard in order.
     */
    private void saySomething(String toSay) {
		mTextToSpeech.speak(toSay, TextToSpeech.QUEUE_FLUSH, null);
		while(mTextToSpeech.isSpeaking());
	}

    /**
     * Binds the service and registers receivers for HTTP request results.
     * Then restores the last selected group in the spinner.
     */
    @Override
    protected void onResume() 
    {
    	 Log.d("NewPoiActivity", "onResume");
    	 // Binding is asynchronous: mServConn.onServiceConnected later fills the spinner,
    	 // coordinates and originator.
    	 bindService(new Intent(this, WalkingAboutServ.class), mServConn, Context.BIND_AUTO_CREATE);
         // One receiver registered under two filters; the single unregisterReceiver in onPause
         // removes both registrations.
         registerReceiver(mBroadRecv, new IntentFilter("com.talbetro.HTTP_REQUEST_OK"));
         registerReceiver(mBroadRecv, new IntentFilter("com.talbetro.HTTP_REQUEST_KO"));
         super.onResume();
         Spinner spin = (Spinner)findViewById(R.id.NewPoiGroup);
         // Posted so it runs after pending UI work; a stored position is applied only when below
         // the adapter count, e.g. with a prompt plus two groups the count is 3, so 2 is restored
         // and 5 is ignored.
         spin.post(new Runnable(){
			public void run(){
				int group_pos = settings.getInt(STATE_GROUP, -1);
		        Spinner spin = (Spinner)findViewById(R.id.NewPoiGroup);
		        int count = spin.getCount();
		        if(group_pos < count){
		        	spin.setSelection(group_pos);
		        }
			}
		});
    }
    
    /**
     * Deletes broadcast receivers and unbind 
     */
    @Override
    protected void onPause() 
    {
        // Undoes onResume: the receiver and binding made there must be released here, since each
        // resume registers and binds again.
        unregisterReceiver(mBroadRecv);
        unbindService(mServConn);  
        Log.d("NewPoiActivity", "onPause");
        super.onPause();
    }

    /**
     * Method called on application close, when the system needs to free
     * activities to free resource.
     * Stores current status of the form to be able to re-build the layout and
     * fill fields without requesting again data to user. 
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) 
    {
    	// Spinner Keeps track of last selected group
        int group_pos = ((Spinner)findViewById(R.id.NewPoiGroup)).getSelectedItemPosition();
        // Text and coordinate fields are saved as raw strings, so typed but unparsed coordinates
        // survive a restart.
        savedInstanceState.putInt(STATE_GROUP, group_pos);

        // Edit text saves some text fields 
        // -short description
        String shortText = ((EditText)findViewById(R.id.NewPoiShortText)).getText().toString();
        savedInstanceState.putString(SHORT_TEXT, shortText);
        // -long description
        String longText = ((EditText)findViewById(R.id.NewPoiLongText)).getText().toString();
        savedInstanceState.putString(LONG_TEXT, longText);
        // -poi title
        String poiTitle = ((EditText)findViewById(R.id.NewPoiTitle)).getText().toString();
        savedInstanceState.putString(POI_TITLE, poiTitle);
        // -latitude
        String poiLat = ((EditText)findViewById(R.id.new_poi_lat_text)).getText().toString();
        savedInstanceState.putString(POI_LAT, poiLat);
        // -longitude
        String poiLng = ((EditText)findViewById(R.id.new_poi_lng_text)).getText().toString();
        savedInstanceState.putString(POI_LNG, poiLng);
        // saves
        super.onSaveInstanceState(savedInstanceState);
        // Also kept in the field, so the adapter rebuilt on reconnection reselects the same group.
        lastSpinnerPosition = group_pos;
    }
    
    /**
     * Used when re-assigning some activity resources from a previous life-cycle
     * In this case, uses this method to rebuild status of the form 
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        // Only text fields come back here; the spinner is restored through preferences in onResume
        // and lastSpinnerPosition on service connection.
        super.onRestoreInstanceState(savedInstanceState);
        // re-set text widget
        EditText shortTextEdit = ((EditText)findViewById(R.id.NewPoiShortText));
        shortTextEdit.setText(savedInstanceState.getString(SHORT_TEXT));
        EditText longTextEdit = ((EditText)findViewById(R.id.NewPoiLongText));
        longTextEdit.setText(savedInstanceState.getString(LONG_TEXT));
        EditText titleTextEdit = ((EditText)findViewById(R.id.NewPoiTitle));
        titleTextEdit.setText(savedInstanceState.getString(POI_TITLE));
        // re-set coordinates
        EditText latTextEdit = ((EditText)findViewById(R.id.new_poi_lat_text));
        latTextEdit.setText(savedInstanceState.getString(POI_LAT));
        EditText lngTextEdit = ((EditText)findViewById(R.id.new_poi_lng_text));
        lngTextEdit.setText(savedInstanceState.getString(POI_LNG));
    }

    /**
     * Called when user clicks any button  
     */
    public void onClick(View view) 
    {
    	// check for view id
	    if(view.getId() == R.id.NewPoiAttachNote) // attach notes button
	    {
	    	// The recorder's result returns to onActivityResult as ACTIVITY_RECORD_SOUND with a
	    	// content URI.
	    	Intent intent = new Intent("android.provider.MediaStore.RECORD_SOUND");
	    	startActivityForResult(intent, ACTIVITY_RECORD_SOUND);
	    } 
	    else if(view.getId() == R.id.NewPoiAttachPahoto) // attach photo button
	    {
	    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    	// A fixed file in the external storage root; EXTRA_OUTPUT makes the camera write the
	    	// full image there, and every capture overwrites the same file.
	    	String photoPath = Environment.getExternalStorageDirectory() + File.separator + "tmpPhoto.jpg";
	    	intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(photoPath)));
	    	Log.d("NewPoiActivity", "onClick NewPoiAttachPahoto " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    	
	        // First, get the currently selected group (if any) for better user interface
	  		Spinner spin = (Spinner)findViewById(R.id.NewPoiGroup);
	  		// Stored before the camera takes over, so onResume can reselect this group when the
	  		// activity returns or is recreated.
	  		int position = spin.getSelectedItemPosition(); // assumes -1 means "not selected"
		            
	        // Then get preference and store to it
	        settings = getSharedPreferences(NEWPOI_PREFERENCES, MODE_PRIVATE);
	        SharedPreferences.Editor prefEditor = settings.edit();
	        prefEditor.putInt(STATE_GROUP, position);
	        prefEditor.commit();
	        
	    	// The image path is rebuilt in onActivityResult rather than read from the result
	    	// intent.
	    	startActivityForResult(intent, ACTIVITY_IMAGE_CAPTURE);
	    }
	    else if(view.getId() == R.id.NewPoiSendPoi) // send poi button
	    { 
	    	// Sending needs a bound service, a location and a chosen group; in the else branch a
	    	// missing group is reported first, so every other failure shows the no-location
	    	// message.
	    	if((mService != null) && mService.hasLocation() && (mGroup != null)) {
	    		// Title is always copied; both descriptions only when non-empty, so blank fields
	    		// leave the Poi unchanged.
	    		mPoi.setTitle(((EditText)findViewById(R.id.NewPoiTitle)).getText().toString());
	    		if(((EditText)findViewById(R.id.NewPoiShortText)).length() > 0) {
	    			mPoi.setShortDescr(((EditText)findViewById(R.id.NewPoiShortText)).getText().toString());
	    		}
	    		if(((EditText)findViewById(R.id.NewPoiLongText)).length() > 0) {
		    		mPoi.setDescription(((EditText)findViewById(R.id.NewPoiLongText)).getText().toString());
		    	}
				// Starts from the service location and overrides each coordinate that parses; e.g.
				// latitude "45.5" with longitude "abc" gives latitude 45.5 and the fix's
				// longitude.
				Location loc = mService.getLocation();
				double latitude, longitude;
				try {
					EditText et = (EditText)findViewById(R.id.new_poi_lat_text);
					String lat = et.getText().toString();
					if(lat.length() > 0) {
						latitude = Double.parseDouble(lat);	
						loc.setLatitude(latitude);
					}
				}
				catch(NumberFormatException e){
					
				}
				
				try {
					EditText et = (EditText)findViewById(R.id.new_poi_lng_text);
					String lng = et.getText().toString();
					if(lng.length() > 0) {
						longitude = Double.parseDouble(lng);
						loc.setLongitude(longitude);
					}
				}
				catch(NumberFormatException e){
					
				}
				
				mPoi.setLocation(loc);
				
	    		// The reply arrives as a broadcast and is matched through mHttpReqOrigin in
	    		// onHttpRequestReceived.
	    		mPoi.makeInsertPoiRequest(mGroup, mService.getHttpMan(), mHttpReqOrigin);
	    		settings = getSharedPreferences(NEWPOI_PREFERENCES, MODE_PRIVATE);
	    	} else {
	    		if(mGroup == null) {
	    			Toast.makeText(getApplicationContext(), getString(R.string.ErrorNoGroupSelected), Toast.LENGTH_LONG).show();
	    		} else {
	    			Toast.makeText(getApplicationContext(), getString(R.string.ErrorNoLocation), Toast.LENGTH_LONG).show();
	    		}
	    	}
	    }
    }

    /**
     * Called by UI when the user has chosen something in the Group Spinner 
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
    {
        // Cleared first, so the prompt, a missing service or missing groups all leave no group and
        // block sending.
        mGroup = null;
        if((mService != null) && (mService.getGroups() != null) && (position > 0))
        {
            // position=0 is the prompt text, not a group
            mGroup = mService.getGroups().getByIndexedRole(20, position-1);
        }
        
        // Then get preference and store to it
        settings = getSharedPreferences(NEWPOI_PREFERENCES, MODE_PRIVATE);
        // Every selection, including the prompt at position 0, is stored for onResume to restore.
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putInt(STATE_GROUP, position);
        prefEditor.commit();
    }

    /**
     * Clears the chosen group when nothing is selected 
     */
    public void onNothingSelected(AdapterView<?> parent) 
    {
        mGroup = null;
    }
    
    /**
     * Called when some activities fires back a result 
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("NewPoiActivity", "onActivityResult req:" + requestCode + " res:" + resultCode);
		// Only RESULT_OK is dispatched; a cancelled capture or recognition is ignored, which ends
		// the spoken dialogue at that step.
		if(resultCode == Activity.RESULT_OK)
		{
			switch(requestCode)
			{
				case ACTIVITY_RECORD_SOUND:
					Log.d("NewPoiActivity", "onActivityResult SOUND: " + data.getDataString());
					// The recorder returns a content URI, resolved to a file path because the
					// upload takes a path.
					mFullAudioPath = getRealPathFromURI(Uri.parse(data.getDataString()));
					break;
				case ACTIVITY_IMAGE_CAPTURE:
					// Same path written by the camera through EXTRA_OUTPUT in onClick.
					mFullPhotoPath = Environment.getExternalStorageDirectory() + File.separator + "tmpPhoto.jpg";
					Log.d("NewPoiActivity", "onActivityResult IMAGE photo path: " + mFullPhotoPath);

					break;
					
				case REQUEST_VOICE_TITLE:
					analyzeTitleResult(resultCode, data);
					break;
					
				case REQUEST_VOICE_SHORT_DESCRIPTION:
					analyzeShortDescResult(resultCode, data);
					break;
					
				case REQUEST_VOICE_LONG_DESCRIPTION:
					analyzeLongDescResult(resultCode, data);
					break;
				
				case REQUEST_VOICE_CHANNEL:
					analyzeChannelResult(resultCode, data);
					break;
					
				case REQUEST_VOICE_SAVE:
					analyzeSaveResult(resultCode, data);
					break;
				
			}
		}

	}

    /*
     * Utility functions to handle voice results
     */
    private void analyzeTitleResult(int resultCode, Intent data) {
		    	
		if(Activity.RESULT_OK != resultCode) {
			Toast.makeText(this, R.string.common_msgListeningError, Toast.LENGTH_SHORT).show();
		} else {
			// set title
			ArrayList<String> suggestedWords = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			String poiTitle = suggestedWords.get(0);

			Message m = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("title", poiTitle);
			m.setData(bundle);
			uiHandler.sendMessage(m);
			
			saySomething("Il titolo che hai scelto \u00e8 " + poiTitle);
			saySomething(getString(R.string.actVoiceCommands_msgWaitForShortDescription));
			startListeningShortDescription(false);
		}
	}

	private void analyzeShortDescResult(int resultCode, Intent data) {
		if(Activity.RESULT_OK != resultCode) {
			Toast.makeText(this, R.string.common_msgListeningError, Toast.LENGTH_SHORT).show();
		} else {
			// set short description
			ArrayList<String> suggestedWords = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Same pattern as the title step; after confirming, the long description is requested.
			String shortDesc = suggestedWords.get(0);
			Message m = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("shortDesc", shortDesc);
			m.setData(bundle);
			uiHandler.sendMessage(m);
			
			saySomething("Descrizione breve inserita con successo");
			saySomething(getString(R.string.actVoiceCommands_msgWaitForLongDescription));
			startListeningLongDescription(false);
		}
		
	}

	private void analyzeLongDescResult(int resultCode, Intent data) {
		if(Activity.RESULT_OK != resultCode) {
			Toast.makeText(this, R.string.common_msgListeningError, Toast.LENGTH_SHORT).show();
		} else {
			// set long description
			ArrayList<String> suggestedWords = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// After confirming, the dialogue moves to channel selection.
			String longDesc = suggestedWords.get(0);
			Message m = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("longDesc", longDesc);
			m.setData(bundle);
			uiHandler.sendMessage(m);
			
			saySomething("Descrizione inserita con successo");
			saySomething(getString(R.string.actVoiceCommands_msgWaitForChannel));
			startListeningChannel(false);
		}
		
	}
	
	private void analyzeChannelResult(int resultCode, Intent data) {
		if(Activity.RESULT_OK != resultCode) {
			Toast.makeText(this, R.string.common_msgListeningError, Toast.LENGTH_SHORT).show();
		} else {
			// filter channels
			ArrayList<String> suggestedWords = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			Message m = new Message();
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("channel", suggestedWords);
			m.setData(bundle);
			uiHandler.sendMessage(m);
		}
		
	}
	
	private void analyzeSaveResult(int resultCode, Intent data) {
		if(Activity.RESULT_OK != resultCode) {
			Toast.makeText(this, R.string.common_msgListeningError, Toast.LENGTH_SHORT).show();
		} else {
			// do save?
			ArrayList<String> suggestedWords = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// Only the word "confermo", compared ignoring case, confirms; it sends the poi and
			// opens WalkingAboutActivity, and any other word ends the dialogue without sending.
			String word = suggestedWords.get(0);
			if(word.equalsIgnoreCase("confermo")) {
				Message m = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("save", word);
				m.setData(bundle);
				uiHandler.sendMessage(m);

				Intent i = new Intent().setClass(this, WalkingAboutActivity.class);
				startActivity(i);
			}
		}
	}

    
	/**
	 * Utility function building group spinner and selecting the channel
	 * matching the spoken words
	 * @param suggestedWords
	 */
	private void handleFilterByChannelVocalCommand(ArrayList<String> suggestedWords) {
    	// Number of groups with role 20 (+1 for the dialog prompt, where position=0)
    	GroupList groups= mService.getGroups();
		// Without groups from the service nothing is matched, nothing is spoken and the dialogue
		// stops.
		if(groups == null)
		{
		    Log.e("WalkingAboutActivity", "buildChannelsChoices user groups not yet received. Giving up");
		}
		else
		{
			// The array size must equal the number of groups for which isMyRole(20) holds plus
			// one, or the fill loop would write past its end.
			int size = groups.countGroupsByRole(20);
		    size++; // reserve space for prompt text (position 0)
		    if(size == 0)
		    {
		    	saySomething("Non ci sono canali disponibili");
		    }
		    else
		    {
			    // Same layout as onServiceConnectionStatusChanged: the prompt at 0, then role-20
			    // group titles in list order, so indices line up with onItemSelected.
			    int itemIndex = 0;
			    String items[] = new String[size];
			    items[itemIndex++] = getString(R.string.NewPoiGroupPrompt);
			    // Fill array with groups having role 20
			    for(int i=0; i< groups.size(); i++)
			    {
			        if(groups.get(i).isMyRole(20)) {
			            items[itemIndex++] = groups.get(i).getGroupTitle();
			        }
			    }
			    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
			            android.R.layout.simple_spinner_item, items);
			    ((Spinner)findViewById(R.id.NewPoiGroup)).setAdapter(adapter);
			    
			    // Keeps only words longer than three characters from the first suggestion, e.g.
			    // "canale del centro" becomes "canale centro", with the trailing space trimmed.
			    String element = suggestedWords.get(0);
			    String text = "";
			    for(String s: element.split(" ")) {
			    	if(s.length() > 3) {
			    		text += s + " ";
			    	}
			    }
			    
			    if(text.endsWith(" "))
			    	text = text.substring(0, text.length()-1);
			    
			    // Every title is tested; foundedId holds the last matching index, and it is used
			    // only when exactly one title matched.
			    ArrayList<String> founded = new ArrayList<String>();
			    int foundedId = -1;
			    for(int i = 1; i < items.length; i++) {
			    	if(titleMatching(items[i], text)) {
			    		founded.add(items[i]);
			    		foundedId = i;
			    	}
			    }
			    
			    if(founded.size() == 0) {
			    	saySomething("Non ci sono canali corrispondenti a quello desiderato. Usa la lista per selezionarlo");
			    } else if(founded.size() == 1) {
			    	// Selecting the item lets onItemSelected resolve mGroup from the same
			    	// position.
			    	Spinner poiGroup = (Spinner)findViewById(R.id.NewPoiGroup);
			    	lastSpinnerPosition = foundedId;
			    	poiGroup.setSelection(lastSpinnerPosition);
			    	saySomething("Il canale " + items[foundedId] + " \u00e8 stato selezionato");
			    } else {
			    	saySomething("Ho trovato " + founded.size() + " canali corrispondenti a quello desiderato. Usa la lista per selezionarlo");
			    }
			    
			    // The confirmation prompt runs whatever the match result, followed by a
			    // five-second wait before listening.
			    saySomething(getString(R.string.actVoiceCommands_msgWaitForSave));
			    startListeningSave(true);
			        
			}// at least one channel
		}
		
	}
	    
	// True if the title and the text share a word longer than 3 characters (case-insensitive)
	private boolean titleMatching(String title, String text) {
		// Both strings split on single spaces with short words dropped; e.g. "Centro Storico"
		// against "centro" matches, while "Via Po" never matches because all its words have three
		// letters or fewer.
		boolean matched = false;
		ArrayList<String> titleWords = new ArrayList<String>();
		ArrayList<String> searchedWords = new ArrayList<String>();
		for(String s: title.split(" ")) {
			if(s.length() > 3) {
				titleWords.add(s);
			}
		}
		
		for(String s: text.split(" ")) {
			if(s.length() > 3) {
				searchedWords.add(s);
			}
		}
		
		// The break after the inner loop exits both loops on the first shared word.
		for(String s: titleWords) {
			for(String searchedWord: searchedWords) {
				if(s.equalsIgnoreCase(searchedWord)) {
					matched = true;
					break;
				}
			}
			
			if(matched) {
				break;
			}
		}
		
		return matched;
	}


    
    /**
     * Connect instance used by this activity to main service. 
     * Automatically called by android framework 
     */
    WalkingAboutServ mService = null;
    /**
     * Callbacks run on the main thread; disconnection passes null, clearing mService so sending
     * and reply handling stop until the next bind.
     */
    private ServiceConnection mServConn = new ServiceConnection()
    {
        public void onServiceDisconnected(ComponentName name) 
        {
	        // receive service disconnected event
	        Log.d("NewPoiActivity", "onServiceDisconnected");
	        onServiceConnectionStatusChanged(null);
        }

		public void onServiceConnected(ComponentName name, IBinder service) 
        {
	        // receive service connected event
			Log.d("NewPoiActivity", "onServiceConnected");
			// The cast assumes the binder is WalkingAboutServ's local binder in this process.
			onServiceConnectionStatusChanged(((WalkingAboutServ.WalkingAboutBinder)service).getService());
        }
    };
    
    /**
     * Called when service is connected or disconnected
     * It re-build the spinner containing user available groups.
     * Also updates coordinates field.
     * @param service
     */
    private void onServiceConnectionStatusChanged(WalkingAboutServ service)
    {
        // The spinner, coordinates and originator are refreshed only when a service is present; a
        // disconnect leaves the widgets as they were.
        mService = service;
        if(mService != null)
        {
            // The originator is taken once for each request manager, so a reply to a request sent
            // before onResume rebinds is still matched.
            if (mHttpReqOriginMan != mService.getHttpMan()) {
            	mHttpReqOriginMan = mService.getHttpMan();
            	mHttpReqOrigin = mHttpReqOriginMan.uniqueRequestOriginator();
            }
            // String concatenation uses Double.toString, e.g. 45.0 becomes "45.0", the same format
            // the send path parses back.
            if(!initCoordinates) {
            	Location loc = mService.getLocation();
            	String lat = "" + loc.getLatitude();
            	((EditText)findViewById(R.id.new_poi_lat_text)).setText(lat);
            	String lng = "" + loc.getLongitude();
            	((EditText)findViewById(R.id.new_poi_lng_text)).setText(lng);
            	initCoordinates = true;
            }
            
            // Number of groups with role 20 (+1 for the dialog prompt, where position=0)
            GroupList groups= mService.getGroups();
    		if(groups != null)
    		{
	            // Built the same way as in handleFilterByChannelVocalCommand, keeping positions
	            // consistent with onItemSelected's position-1 lookup.
	            int size = groups.countGroupsByRole(20);
	            size++; // reserve space for prompt text (position 0)
	            if(size > 0)
	            {
		            int itemIndex = 0;
		            String items[] = new String[size];
		            items[itemIndex++] = getString(R.string.NewPoiGroupPrompt);
		            // Fill array with groups having role 20
		            for(int i=0; i< groups.size(); i++)
		            {
		                if(groups.get(i).isMyRole(20)) {
		                    items[itemIndex++] = groups.get(i).getGroupTitle();
		                }
		            }
		            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
		                    android.R.layout.simple_spinner_item, items);
		            ((Spinner)findViewById(R.id.NewPoiGroup)).setAdapter(adapter);
		            Spinner poiGroup = (Spinner)findViewById(R.id.NewPoiGroup);
		            // A new adapter replaces the old list, so the remembered position is applied
		            // again to show the same group.
		            poiGroup.setSelection(lastSpinnerPosition);
		        
	            }// at least one group
    		}//groups != null
        }
    }

    /**
     * Receives broadcast events
     * When an HTTP request is successful or failed, it forwards the event to this activity. 
     */
    private BroadcastReceiver mBroadRecv = new BroadcastReceiver()
    {
		// Runs on the main thread because the receiver is registered without a handler.
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		    onIntentReceived(intent);
		}
    };

    /**
     * Implements the effective receiver. 
     * @param intent
     */
    private void onIntentReceived(Intent intent)
    {
	    // Replies are ignored while unbound; the OK and KO paths pass the same arguments apart
	    // from the status flag.
	    if(mService != null)
	    {
	        String action = intent.getAction();
	        if(action.equals("com.talbetro.HTTP_REQUEST_OK"))
	        {
	            onHttpRequestReceived(intent.getExtras().getInt("E_ORIGIN"), true);
	        }
	        else if(action.equals("com.talbetro.HTTP_REQUEST_KO"))
	        {
	            onHttpRequestReceived(intent.getExtras().getInt("E_ORIGIN"), false);
	        }
	    }
    }
    
    /**
     * Called when an HTTP request succeed or fail.
     * It does completion and fail activities to show user some info just before leaving 
     * the activity.
     * In case of success, it calls media uploading activities
     * @param origin
     * @param status 
     */
    private void onHttpRequestReceived(int origin, boolean status)
    {
	    
        while(true)
        {
            // Drains every finished request for this originator until null, so several replies in
            // one broadcast are all handled and other origins stay queued.
            HttpdRequest req = mService.getConnectionServ().getHttpMan().popMyFirstProcessedRequest(mHttpReqOrigin);
            if(req == null)
                break; // no more request to get
            
	        // Only origin type 16 has a case; other types popped here get no further action.
	        switch(req.getOriginType())
	        {
	            // On a valid reply, idPoi from the "module" object keys both media uploads. The
	            // activity finishes right after the uploads are started, not after they complete.
	            // A reply without idPoi, or a null body, leaves the activity open with a toast.
	            case 16: // insert poi request
	            {
	                JSONObject resp =req.getJson();
	                if(resp != null)
	                {
	                    try
	                    {
	                        // A missing module object or idPoi throws JSONException, caught below
	                        // and shown as an invalid reply.
	                        int poiId = resp.getJSONObject("module").getInt("idPoi");
		                    if(mFullAudioPath != null) {
		                    	// Audio goes through the HTTP manager's file upload, with the new
		                    	// poi id in the query string.
		                    	mService.getConnectionServ().getHttpMan().doFileUpload(mFullAudioPath, "http://media.example/mediaup.php?typ=MMF&pid=" + poiId);
		                    }
		                    if(mFullPhotoPath != null) {
		                    	Log.d("NewPoiActivity", "onHttpRequestReceived uploading photo from" + mFullPhotoPath);
		                    	Log.d("NewPoiActivity", "onHttpRequestReceived uploading photo to" + "http://media.example/mediaup.php?pid="+poiId);
		            	    	File file = new File(mFullPhotoPath);
		            	    	String destination = "http://media.example/mediaup.php?pid="+poiId;
		            	    	// The photo is sent by UploadImageTask, given the file, the
		            	    	// destination with the poi id and this activity.
		            	    	UploadImageTask task = new UploadImageTask(file, destination, this);
		            	    	task.execute("");
		                    }
		                    finish(); // finish current activity	
	                     }
	                     catch (JSONException e) {
	                     	Log.d("NewPoiActivity","onHttpRequestReceived ex:" + e.getMessage());
	                     	Toast.makeText(getApplicationContext(), getString(R.string.ErrorInvalidReply), Toast.LENGTH_LONG).show();
	                     }
	                }
	                else
	                {
	                    Toast.makeText(getApplicationContext(), getString(R.string.ErrorInvalidReply), Toast.LENGTH_LONG).show();
	                }
	                break;
	            }
		    }
	    }
    }
    
    /**
     * Tells that there is no recogniser; called from the listening threads, so the toast is
     * shown on the UI thread.
     */
    private void showSpeechNotAvailable() {
    	runOnUiThread(new Runnable() {
    		public void run() {
    			Toast.makeText(getApplicationContext(), R.string.error_speech_to_text_not_available, Toast.LENGTH_SHORT).show();
    		}
    	});
    }

    /**
     * A background thread waits six seconds on a long wait or one second otherwise, so spoken
     * prompts finish first, then starts the recogniser; the result comes back to onActivityResult
     * as REQUEST_VOICE_TITLE.
     */
    private void startListeningTitle(final boolean longWait) {
    	Thread t = new Thread(new Runnable() {
			
			public void run() {
				try {
					if(longWait) {
						Thread.sleep(6000);
					} else {
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					// do nothing
				}
				try {
					mSpeechManager.listenToSpeech(NewPoiActivity.this, getString(R.string.actVoiceCommands_msgWaitForTitle), REQUEST_VOICE_TITLE);
				} catch (ActivityNotFoundException e) {
					showSpeechNotAvailable();
				}
			}
		});
    	t.start();
	}

    /**
     * Same delays as the title step; the result returns as REQUEST_VOICE_SHORT_DESCRIPTION.
     */
    private void startListeningShortDescription(final boolean longWait) {
    	Thread t = new Thread(new Runnable() {
			
			public void run() {
				try {
					if(longWait) {
						Thread.sleep(6000);
					} else {
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					// do nothing
				}
				try {
					mSpeechManager.listenToSpeech(NewPoiActivity.this, getString(R.string.actVoiceCommands_msgWaitForShortDescription), REQUEST_VOICE_SHORT_DESCRIPTION);
				} catch (ActivityNotFoundException e) {
					showSpeechNotAvailable();
				}
			}
		});
    	t.start();
	}

    /**
     * Same delays; the result returns as REQUEST_VOICE_LONG_DESCRIPTION.
     */
    private void startListeningLongDescription(final boolean longWait) {
    	Thread t = new Thread(new Runnable() {
			
			public void run() {
				try {
					if(longWait) {
						Thread.sleep(6000);
					} else {
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					// do nothing
				}
				try {
					mSpeechManager.listenToSpeech(NewPoiActivity.this, getString(R.string.actVoiceCommands_msgWaitForLongDescription), REQUEST_VOICE_LONG_DESCRIPTION);
				} catch (ActivityNotFoundException e) {
					showSpeechNotAvailable();
				}
			}
		});
    	t.start();
	}

    /**
     * Same delays; the result returns as REQUEST_VOICE_CHANNEL and is matched against group
     * titles.
     */
    private void startListeningChannel(final boolean longWait) {
    	Thread t = new Thread(new Runnable() {
			
			public void run() {
				try {
					if(longWait) {
						Thread.sleep(6000);
					} else {
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					// do nothing
				}
				try {
					mSpeechManager.listenToSpeech(NewPoiActivity.this, getString(R.string.actVoiceCommands_msgWaitForChannel), REQUEST_VOICE_CHANNEL);
				} catch (ActivityNotFoundException e) {
					showSpeechNotAvailable();
				}
			}
		});
    	t.start();
	}
    
    /**
     * The long wait here is five seconds instead of six; the result returns as REQUEST_VOICE_SAVE.
     */
    private void startListeningSave(final boolean longWait) {
    	Thread t = new Thread(new Runnable() {
			
			public void run() {
				try {
					if(longWait) {
						Thread.sleep(5000);
					} else {
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					// do nothing
				}
				try {
					mSpeechManager.listenToSpeech(NewPoiActivity.this, getString(R.string.actVoiceCommands_msgWaitForSave), REQUEST_VOICE_SAVE);
				} catch (ActivityNotFoundException e) {
					showSpeechNotAvailable();
				}
			}
		});
    	t.start();
	}
    
    /**
     * Queries the DATA column of the content URI through managedQuery, which ties the cursor to
     * the activity's lifecycle, and returns the value from the first row.
     */
    public String getRealPathFromURI(Uri contentUri) {
    	String[] proj = { MediaStore.Images.Media.DATA };
	   Cursor cursor = managedQuery(contentUri, proj, null, null, null);
	  int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	  cursor.moveToFirst();
	  return cursor.getString(column_index);
	  }
    
    /**
     * Starts the spoken dialogue: the background step only returns an empty string, and
     * onPostExecute on the UI thread speaks the introduction and title prompt, then starts
     * listening with the long six-second wait.
     */
    class VocalPoiCreator extends AsyncTask<String, Void, String> {

		@SuppressWarnings("unused")
		private Activity activity = null;
		
		VocalPoiCreator(Activity hostActivity) {
			activity = hostActivity;			
		}
		
		@Override
		protected void onPostExecute(String result) {
			
			saySomething("Creazione vocale del POI.");
			saySomething(getString(R.string.actVoiceCommands_msgWaitForTitle));
			startListeningTitle(true);
			
		}

		@Override
		protected void onPreExecute() {
		
		}

		@Override
		protected String doInBackground(String... params) {
			
			return "";
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			
		}
    	
    }
	
}
