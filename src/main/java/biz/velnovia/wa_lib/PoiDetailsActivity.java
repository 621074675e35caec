package biz.velnovia.wa_lib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import biz.velnovia.wa_lib.pois.Poi;
import biz.velnovia.wa_lib.service.ConnectionServ;
import biz.velnovia.wa_lib.service.SpeechManager;
import biz.velnovia.wa_lib.service.WalkingAboutServ;

import com.talbetro.httpman.HttpdRequest;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class PoiDetailsActivity extends Activity implements View.OnClickListener, ActionBar.TabListener {

	// -------------------------------------------------------------------------
	//
	// Const, vars
	//
	// -------------------------------------------------------------------------
	protected static final int FLIP_PAGE_INFO = 0;
	protected static final int FLIP_PAGE_ATTRS = 1;
	protected static final int FLIP_PAGE_GALLERY = 2;
	protected static final int FLIP_PAGE_VIDEO = 3;

	// Parametri richiesti.
	public static final String E_POIID = "E_POIID";

	// Gestione vari tab della activity dettaglio POI

	private MyViewFlipper mFlipper = null;
	private Gallery mGallery = null;
	private ImageAdapter mGalleryAdapter = null;

	private int mPoiId = 0;
	private Poi mFullPoi = null;
	
	// Istanzia textToSpeech
	private TextToSpeech mTextToSpeech;
	private static final int ACTIVITY_RECORD_SOUND = 1;
	// Variabili di stato
	// aperta da comando vocale: resta in attesa di istruzioni utente
	private boolean fromVocal = false;

	private int mHttpReqOrigin = 0;
	private WalkingAboutServ mService = null;

	// Navigazione ai poi dettaglio.
	private int mRelationsPrev = 0;
	private int mRelationsNext = 0;
	private int mRelationsRef = 0;

	/*
	 * Listener: - Listener dell'inizializzazione del TTS
	 */
	private static final int REQUEST_TTS_CHECK = 100;
	private SpeechManager mSpeechManager;
	private TextToSpeech.OnInitListener mTextToSpeechListener = new TextToSpeech.OnInitListener() {

		@Override
		public void onInit(int status) {
			// status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
			if (status != TextToSpeech.SUCCESS) {
				// Initialization failed.
				Toast.makeText(PoiDetailsActivity.this,
						R.string.actReadText_msgLanguageInitializationFailed,
						Toast.LENGTH_SHORT).show();
			} else {
				// The language is set only after the engine reports SUCCESS; on failure a toast is
				// shown and no language is set.
				mTextToSpeech.setLanguage(Locale.ITALY);
			}

		}

	};

	private static final int REQUEST_VOICE_COMMANDS = 101;

	// -------------------------------------------------------------------------
	//
	// Activity: creation, destroy, resume, pause, binding from/to service
	//
	// -------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.poishow);

		// With no extra, the id is 0. The web link and the info request are then built with id 0.
		mPoiId = getIntent().getIntExtra(E_POIID, 0);
		fromVocal = getIntent().getBooleanExtra("fromVocal", false);
		
		Log.d("PoiDetailsActivity", "onCreate poiid:" + mPoiId);

		mFlipper = (MyViewFlipper) findViewById(R.id.PoiShowFlipper);

		mGallery = (Gallery) findViewById(R.id.PoiShowGallery);

		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		mSpeechManager = SpeechManager.getInstance();
		mSpeechManager.retrieveTTSEngineResources(this, REQUEST_TTS_CHECK);
		mTextToSpeech = mSpeechManager.createTTSEngine(getApplicationContext(),
				mTextToSpeechListener);

		TextView linkView = (TextView) findViewById(R.id.PoiShowWebLink);
		// Builds the portal link for this POI. For id 42 it ends in
		// "index.php?r=geopoi/show&id=42".
		String link = "<a href=\"" + "http://"
				+ "www.poiportal.example" + "/" + "index.php?r=geopoi/show&"
				+ "id=" + mPoiId + "\">" + "Visualizza il Poi sul sito"
				+ "</a>";
		linkView.setText(Html.fromHtml(link));
		linkView.setMovementMethod(LinkMovementMethod.getInstance()); // clickable
																		// link

		mGalleryAdapter = new ImageAdapter(this, mGallery);

		mGallery.setAdapter(mGalleryAdapter);

		mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// A loaded image is shown at once and the gallery selection is left as it was.
				// Otherwise the position is marked selected, so the full image shows when its
				// request (origin type 14) arrives. No request is made until mFullPoi exists.
				if (mFullPoi != null && mFullPoi.getImage(position) != null) {
					ImageView iv = (ImageView) findViewById(R.id.PoiShowImageView);
					iv.setImageBitmap(mFullPoi.getImage(position));
				} else {
					// Imposta render a selezionato per quella immagine.
					mGalleryAdapter.setItemSelected(position);

					// Immagine placeholder, nel frattempo la richiediamo
					// al
					// server.
					ImageView iv = (ImageView) findViewById(R.id.PoiShowImageView);
					iv.setImageResource(R.drawable.logo_big);

					if (mFullPoi != null)
						makePoiImageRequest(position);
				}
			}
		});

		// Tabs
		ActionBar.Tab tab = getActionBar().newTab()
				.setText(R.string.poi_generalTab)
				.setTabListener(this);
		getActionBar().addTab(tab);
		tab = getActionBar().newTab()
				.setText(R.string.poi_descriptionTab)
				.setTabListener(this);
		getActionBar().addTab(tab);
		tab = getActionBar().newTab()
				.setText(R.string.poi_photoTab)
				.setTabListener(this);
		getActionBar().addTab(tab);

		// Evita overflow del menu nella actionbar
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			Field menuKeyField = ViewConfiguration.class
					.getDeclaredField("sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Presumably, not relevant
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.poi_actions, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onResume() {

		// startService keeps the service running beyond the unbind done in onPause. bindService
		// delivers it through mServConn.
		startService(new Intent(this, WalkingAboutServ.class));

		bindService(new Intent(this, WalkingAboutServ.class), mServConn,
				BIND_AUTO_CREATE);

		// The same receiver is registered for both actions; the single unregisterReceiver in
		// onPause removes both. Registration and removal must stay paired in onResume and onPause.
		registerReceiver(mBroadRecv, new IntentFilter(
				"com.talbetro.HTTP_REQUEST_OK"));
		registerReceiver(mBroadRecv, new IntentFilter(
				"com.talbetro.HTTP_REQUEST_KO"));

		super.onResume();
	}

	@Override
	protected void onPause() {

		unregisterReceiver(mBroadRecv);

		unbindService(mServConn);

		super.onPause();
	}

	/*
	 * Viene richiamato prima che l'activity diventi visibile. Se aperta da
	 * comando vocale, avvisa l'utente e si mette in ascolto dei comandi.
	 */
	@Override
	protected void onStart() {

		super.onStart();

		// When opened by a voice command, announces that it is waiting and listens after the 4 s
		// delay, once: the commands' handlers listen again themselves.
		if (fromVocal) {
			fromVocal = false;
			saySomething(R.string.poiDetailsVoiceCommands_msgWaitForCommands);
			startListeningCommands(true);
		}
	}
	
	// -------------------------------------------------------------------------
	//
	// VIEW.onClick
	//
	// -------------------------------------------------------------------------
	@Override
	public void onClick(View v) {

		int viewId = v.getId();

		if (viewId == R.id.PoiShowMainPrevPoi) { // Apre dettaglio poi "precedente"

			// A value of 0 means no related POI; the ids come from the attribute values parsed in
			// renderPoi.
			if (mRelationsPrev > 0) {
				Intent i = new Intent()
						.setClass(this, PoiDetailsActivity.class);
				i.putExtra(PoiDetailsActivity.E_POIID, mRelationsPrev);
				startActivity(i);
			}

		} else if (viewId == R.id.PoiShowMainNextPoi) { // Apre dettaglio poi "successivo"

			if (mRelationsNext > 0) {
				Intent i = new Intent()
						.setClass(this, PoiDetailsActivity.class);
				i.putExtra(PoiDetailsActivity.E_POIID, mRelationsNext);
				startActivity(i);
			}

		} else if (viewId == R.id.PoiShowMainRefPoi) { // Apre dettaglio poi correlato

			if (mRelationsRef > 0) {
				Intent i = new Intent()
						.setClass(this, PoiDetailsActivity.class);
				i.putExtra(PoiDetailsActivity.E_POIID, mRelationsRef);
				startActivity(i);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
		case RESULT_OK:
			switch (requestCode) {
			case REQUEST_VOICE_COMMANDS:
				analyzeSpeechResult(resultCode, data);
			}
			break;
		}
	}

	/*
	 * Handles the vocal command: reads the POI title and short description,
	 * then waits for further commands
	 */
	private void handleVocalCommand() {

		// Reads the title and the "descrbrev" attribute, then listens again after the 1 s delay.
		// Uses mFullPoi, which is set only after renderPoi has run: before that nothing is read.
		if (mFullPoi != null) {
			saySomething("POI: " + mFullPoi.getTitle());
			saySomething(mFullPoi.getAttributes().get("descrbrev"));
		}
	
		saySomething(R.string.poiDetailsVoiceCommands_msgWaitForCommands);
		startListeningCommands(false);
	}

	/*
	 * Metodo per lanciare il servizio demone per l'SpeechRecognition
	 */
	private void startListeningCommands(final boolean longWait) {

		// The wait runs on its own thread so the UI thread is not held: 4 s when longWait is true
		// and 1 s otherwise, before the recogniser is launched with REQUEST_VOICE_COMMANDS.
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					if (longWait) {
						Thread.sleep(4000);
					} else {
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					// Do nothing.
				}
				try {
					mSpeechManager.listenToSpeech(PoiDetailsActivity.this,
							getString(R.string.actVoiceCommands_msgWaitForCommands),
							REQUEST_VOICE_COMMANDS);
				} catch (ActivityNotFoundException e) {
					// a toast needs the UI thread
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(
									PoiDetailsActivity.this.getApplicationContext(),
									R.string.error_speech_to_text_not_available,
									Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		});
		t.start();
	}

	/*
	 * Questo è il metodo base per far si che il device parli sfruttando il TTS
	 */
	private void saySomething(String something) {
		// QUEUE_FLUSH drops anything still queued, so each call replaces what was being spoken.
		// The loop returns only when the engine reports it has stopped, and it blocks the calling
		// thread until then.
		mTextToSpeech.speak(something, TextToSpeech.QUEUE_FLUSH, null);
		while (mTextToSpeech.isSpeaking()) {
			// Do Nothing.
		}
	}

	private void saySomething(int resId) {
		saySomething(getString(resId));
	}

	// -------------------------------------------------------------------------
	//
	// Service, intent, http management : bind to service.
	//
	// -------------------------------------------------------------------------
	private void onServiceConnectionStatusChanged(WalkingAboutServ serv) {

		mService = serv;

		Log.d("PoiDetailsActivity",
				"onServiceConnectionStatusChanged bind:" + (mService != null));

		if (mService != null) {

			// Crea un'origine per le richieste http.
			mHttpReqOrigin = mService.getHttpMan().uniqueRequestOriginator();

			// Renders the copy the service already holds, if any, so the screen fills before the
			// full POI arrives; renderPoi runs again when the origin type 11 reply comes back.
			Poi p = mService.getPois().findById(mPoiId);
			if (p != null)
				renderPoi(p);

			// The POI info request goes to the high-priority queue, while every image request goes
			// through appendLoRequest.
			HttpdRequest request = new HttpdRequest(
					ConnectionServ.requestUrl("geopoi",
							"fpoi", null, "d1=" + mPoiId));

			request.setOrigin(mHttpReqOrigin);
			request.setOriginType(11);
			mService.getHttpMan().appendHiRequest(request);
		}
	}

	// -------------------------------------------------------------------------
	//
	// SPEECH TO TEXT MANAGING - analize result
	//
	// -------------------------------------------------------------------------

	private void analyzeSpeechResult(final int resultCode, final Intent data) {
		// This method is called only from onActivityResult after RESULT_OK, so the error toast is
		// not reached from there.
		if (RESULT_OK != resultCode) {
			Toast.makeText(this, R.string.common_msgListeningError,
					Toast.LENGTH_SHORT).show();
		} else {
			// we store the result of the recognition in a dedicated string
			ArrayList<String> suggestedWords = data
					.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

			// Checks run in this order and the first match wins, so a phrase that contains both
			// "descrizione" and "naviga" reads the description.
			if (isLongDescriptionVocalCommand(suggestedWords)) {
				handleLongDescriptionVocalCommand();
			} else if (isDriveToPOICommand(suggestedWords)) {
				handleDriveToPOIVocalCommand();
			} else if (isStopVocalCommand(suggestedWords)) {
				handleStopVocalCommand();
			} else {
				handleUnknownVocalCommand(suggestedWords);
			}
		}
	}

	// -------------------------------------------------------------------------
	//
	// VOICE COMMAND MANAGING : Handles vocal commands
	//
	// -------------------------------------------------------------------------

	/*
	 * Gestisce il comando di lettura della descrizione estesa del POI
	 */
	private void handleLongDescriptionVocalCommand() {

		saySomething(Html.fromHtml(mFullPoi.getDescription()).toString());
		saySomething(R.string.poiDetailsVoiceCommands_msgWaitForCommands);
		startListeningCommands(true);
	}
	
	/*
	 * Gestisce il comando di navigazione verso POI visualizzato
	 */
	private void handleDriveToPOIVocalCommand() {

		saySomething("Navigo verso " +  mFullPoi.getTitle());

		Log.d("PoiDetailsActivity", "onDriveTo: " + mFullPoi.getTitle());
		// Double.toString always uses a dot as the decimal separator, whatever the locale, so the
		// URI reads for example "google.navigation:q=45.4642,9.19".
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + 
				Double.toString(mFullPoi.getLocation().getLatitude()) + "," + 
				Double.toString(mFullPoi.getLocation().getLongitude())));
		startActivity(i);
	}

	/*
	 * Gestisce il comando di uscita
	 */
	private void handleStopVocalCommand() {
		saySomething(R.string.actVoiceCommands_msgGoodbyeCommand);

	}

	/*
	 * Gestisce tutti i comando sconosciuti
	 */
	private void handleUnknownVocalCommand(
			ArrayList<String> suggestedWordsByGoogle) {
		saySomething(R.string.actVoiceCommands_msgUnknowCommand);
		startListeningCommands(true);
	}

	// -------------------------------------------------------------------------
	//
	// VOICE COMMAND MANAGING : Check for the known vocal commands
	//
	// -------------------------------------------------------------------------

	/*
	 * Verifica se l'utente ha voluto impartire il comando di "Stop" o quantomeno di uscita
	 */
	private boolean isStopVocalCommand(ArrayList<String> suggestedWords) {

		return containsWord(suggestedWords, "stop") >= 0
				|| containsWord(suggestedWords, "esci") >= 0
				|| containsWord(suggestedWords, "chiudi") >= 0
				|| containsWord(suggestedWords, "niente") >= 0 ;
	}

	/*
	 * Verifica se l'utente ha voluto impartire il comando di lettura della descrizione del POI
	 */
	private boolean isLongDescriptionVocalCommand(
			ArrayList<String> suggestedWords) {

		return containsWord(suggestedWords, "descrizione") >= 0;
		
	}
	
	/*
	 * Verifica se l'utente ha voluto impartire il comando di navigazione verso POI visualizzato
	 */
	private boolean isDriveToPOICommand(
			ArrayList<String> suggestedWords) {

		return containsWord(suggestedWords, "naviga") >= 0;
		
	}
	// -------------------------------------------------------------------------
	//
	// SPEECH TO TEXT MANAGING : Utilities function
	//
	// -------------------------------------------------------------------------
	/*
	 * Questa funzione viene utilizzata per cercare un word all'interno della
	 * lista di frasi restituite dal riconoscimento vocale
	 */
	private int containsWord(ArrayList<String> sentences, String wordToSearch) {
		// Esamina un elemento ogni due dell'array
		for (int i = 0; i < sentences.size(); i = i + 2) {

			String singleSentence = sentences.get(i);
			// Utilizziamo la clasee StringTokenizer che serve per dividere una
			// stringa in token, dato un specifico carattere delimitatore
			StringTokenizer words = new StringTokenizer(singleSentence);

			while (words.hasMoreElements()) {
				Object wordObject = words.nextElement();
				if (wordObject != null) {
					String word = wordObject.toString();
					if (word.toLowerCase().contains(wordToSearch.toLowerCase())) {
						return i;
					}
				}
			}
		}

		return -1;
	}

	// -------------------------------------------------------------------------
	//
	// Service, intent, http management : receive intent.
	//
	// -------------------------------------------------------------------------
	private void onIntentReceived(Intent intent) {

		Log.d("PoiDetailsActivity", "onIntentReceived: " + intent.getAction());

		if (mService == null)
			return;

		// Only the OK broadcast for this activity's own origin triggers a drain of the queue; KO
		// broadcasts and requests from other origins are ignored here.
		if (intent.getAction().equals("com.talbetro.HTTP_REQUEST_OK") == true
				&& intent.getExtras().getInt("E_ORIGIN") == mHttpReqOrigin) {
			onHttpRequestReceived(true);
		}
	}

	// -------------------------------------------------------------------------
	//
	// onHttpRequestReceived
	//
	// -------------------------------------------------------------------------
	private void onHttpRequestReceived(boolean success) {

		JSONObject jsonRoot = null;
		JSONObject jsonPoi = null;

		HttpdRequest request = null;

		// Pops every processed request tagged with this activity's origin. Requests skipped by the
		// continue below are still popped, so they are dropped rather than kept for later.
		while ((request = mService.getHttpMan().popMyFirstProcessedRequest(
				mHttpReqOrigin)) != null) {

			// Finche' il poi non e' caricato si accettano solo le info del poi
			if (mFullPoi == null
					&& request.getOriginType() != 11)
				continue;

			switch (request.getOriginType()) {

			case 11: // info poi

				jsonRoot = request.getJson();

				if (jsonRoot != null) {
					try {
						jsonPoi = jsonRoot.getJSONObject("module").getJSONObject("poi");

						// renderPoi assigns mFullPoi, so it must run before the media, main image,
						// thumbnail and image requests below, which all read mFullPoi.
						renderPoi(new Poi(jsonPoi));

						mFullPoi.makeMediaLinksRequest(
								mService.getHttpMan(), mHttpReqOrigin);

						// Richiede immagine main.
						makePoiMainImageRequest();

						// Richiede le thumbnails img mostrate nella gallery e
						// le prime img
						for (int i = 0; i < mFullPoi
								.getImageThumbnailCount(); i++)
							makePoiThumbnailRequest(i);

						// Richiede la prima immagine in basso, il resto su
						// selezione dalla gallery
						if (mFullPoi.getImagesCount() > 0)
							makePoiImageRequest(0);
					} catch (JSONException ex) {
						Log.d("PoiDetailsActivity","onHttpRequestReceived REQTYP_POI_INFO ex:"+ ex.getMessage());
					}
				}
				break;

			case 15: // media poi

				jsonRoot = request.getJson();

				if (jsonRoot != null) {
					try {
						mFullPoi.fromJsonMedia(jsonRoot);
					} catch (JSONException ex) {
						Log.d("PoiDetailsActivity", "onHttpRequestReceived REQTYP_POI_MEDIA ex:"+ ex.getMessage());
					}
				}
				break;

			case 12: // immagine main
				mFullPoi.setMainImage(request.getBitmap());
				((ImageView) findViewById(R.id.PoiShowMainImage))
						.setImageBitmap(mFullPoi.getMainImage());
				break;

			case 13: // thumbnail
				// The sub-type is the thumbnail index, so the bitmap lands in the matching gallery
				// slot before the adapter is refreshed.
				mFullPoi.setImageThumbnail(request.getOriginSubType(),
						request.getBitmap());
				mGalleryAdapter.notifyDataSetChanged();
				break;

			case 14: // immagine completa

				mFullPoi.setImage(request.getOriginSubType(),
						request.getBitmap());

				// Visualizza l'img appena caricata se selezionata

				// Verifica se quell'img è stata selezionata nella gallery.
				if (request.getOriginSubType() == mGalleryAdapter
						.getItemSelected()) {

					ImageView iv = (ImageView) findViewById(R.id.PoiShowImageView);
					iv.setImageBitmap(mFullPoi.getImage(request
							.getOriginSubType()));
				}

				break;
			}
		}
	}

	// -------------------------------------------------------------------------
	//
	// renderPoi
	//
	// -------------------------------------------------------------------------
	private void renderPoi(Poi p) {

		mFullPoi = p;

		((TextView) findViewById(R.id.PoiShowTitle)).setText(mFullPoi
				.getTitle());

		((TextView) findViewById(R.id.PoiShowText)).setText(Html
				.fromHtml(mFullPoi.getDescription()));

		String attribs = "";
		String attrK = "", attrV = "";

		Set<String> keys = p.getAttributes().keySet();
		Collection<String> vals = p.getAttributes().values();

		// Pairs keys and values by position, which relies on keySet() and values() iterating the
		// map in the same order; getAttributeLabel(i) uses that same index. The arrays are rebuilt
		// on every pass.
		for (int i = 0; i < p.getAttributes().size(); i++) {

			attrK = (String) keys.toArray()[i];
			attrV = (String) vals.toArray()[i];

			if (attrK.equals("previous") && attrV.length() > 0) {
				mRelationsPrev = Integer.parseInt(attrV);
				findViewById(R.id.PoiShowMainPrevPoi)
						.setVisibility(View.VISIBLE);
			}
			if (attrK.equals("next") && attrV.length() > 0) {
				mRelationsNext = Integer.parseInt(attrV);
				findViewById(R.id.PoiShowMainNextPoi)
						.setVisibility(View.VISIBLE);
			}
			// A malformed "relations" value shows a toast and leaves the reference button hidden;
			// mRelationsRef keeps whatever it held before.
			if (attrK.equals("relations") && attrV.length() > 0) {

				try {
					mRelationsRef = Integer.parseInt(attrV);
					findViewById(R.id.PoiShowMainRefPoi)
							.setVisibility(View.VISIBLE);
				} catch (NumberFormatException numberex) {

					Toast.makeText(getApplicationContext(),
							getString(R.string.wa_invalid_poi_ref),
							Toast.LENGTH_LONG).show();
				}

			} else if (attrV.length() > 0 && attrK.equals("next") == false
					&& attrK.equals("previous") == false
					&& attrK.equals("relations") == false) {
				String attribLabel = p.getAttributeLabel(i);
				attribs += attribLabel + ": " + attrV + "\n\n";
			}
		}

		((TextView) findViewById(R.id.PoiShowAttributes)).setText(attribs);

		// richiede thumbnails
		mGalleryAdapter.setImagesArray(p.getImageThumbnailsArray());
	}

	// -------------------------------------------------------------------------
	//
	// makePoiMainImageRequest
	//
	// -------------------------------------------------------------------------
	private void makePoiMainImageRequest() {

		int imageid = mFullPoi.getMainImageId();
		HttpdRequest request = new HttpdRequest(ConnectionServ.requestImageUrl(imageid),
				2);

		request.setOrigin(mHttpReqOrigin);
		request.setOriginType(12);
		// The main image request carries the POI id as sub-type, while thumbnails and full images
		// use their index.
		request.setOriginSubType(mFullPoi.getId());
		mService.getHttpMan().appendLoRequest(request);
	}

	// -------------------------------------------------------------------------
	//
	// makePoiThumbnailRequest
	//
	// -------------------------------------------------------------------------
	private void makePoiThumbnailRequest(int index) {

		HttpdRequest request = mFullPoi.makeImageThumbnailRequest(index);

		if (request != null) {
			request.setOrigin(mHttpReqOrigin);
			mService.getHttpMan().appendLoRequest(request);
		}
	}

	// -------------------------------------------------------------------------
	//
	// makePoiImageRequest
	//
	// -------------------------------------------------------------------------
	private void makePoiImageRequest(int index) {

		HttpdRequest request = mFullPoi.makeImageRequest(index);
		request.setOrigin(mHttpReqOrigin);
		mService.getHttpMan().appendLoRequest(request);
	}

	// -------------------------------------------------------------------------
	//
	// onTabSelected,onTabUnselected,onTabReselected : gestione multitab
	// activity dettaglio poi (animazioni, selezione)
	//
	// -------------------------------------------------------------------------
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {

		mFlipper = (MyViewFlipper) findViewById(R.id.PoiShowFlipper);

		mFlipper.setInAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_in));
		mFlipper.setOutAnimation(AnimationUtils.loadAnimation(this,
				android.R.anim.fade_out));

		// Tabs are matched by their label text, so each label string must match the one used when
		// the tab was added in onCreate. General maps to page 0, description to page 1 and photos
		// to page 2.
		if (tab.getText().equals(getResources().getText(R.string.poi_generalTab))) {
			// The listener on the in-animation updates the window title once the fade has ended.
			mFlipper.getInAnimation().setAnimationListener(mAnimListen);
			mFlipper.showChild(FLIP_PAGE_INFO, true);
		} else if (tab.getText().equals(getResources().getText(R.string.poi_descriptionTab))) {
			mFlipper.getInAnimation().setAnimationListener(mAnimListen);
			mFlipper.showChild(FLIP_PAGE_ATTRS, true);
		} else if (tab.getText().equals(getResources().getText(R.string.poi_photoTab))) {
			mFlipper.getInAnimation().setAnimationListener(mAnimListen);
			mFlipper.showChild(FLIP_PAGE_GALLERY, true);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

	}

	// -------------------------------------------------------------------------
	//
	// AnimationListener : animazioni di transizione tra tab (gestione multitab)
	//
	// -------------------------------------------------------------------------
	private Animation.AnimationListener mAnimListen = new Animation.AnimationListener() {
		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {

			// Imposta titolo window per le pagine flipper.
			int page = mFlipper.getDisplayedChild();
			String appname = PoiDetailsActivity.this.getString(R.string.SysAppName);
			String[] titles = getResources().getStringArray(
					R.array.PoiShowPageNames);

			PoiDetailsActivity.this.getWindow().setTitle(
					String.format("%s / %s", appname, titles[page]));
		}
	};

	// -------------------------------------------------------------------------
	//
	// BroadcastReceiver
	//
	// -------------------------------------------------------------------------
	private BroadcastReceiver mBroadRecv = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onIntentReceived(intent);
		}
	};

	// -------------------------------------------------------------------------
	//
	// ServiceConnection : binding from/to http service
	//
	// -------------------------------------------------------------------------
	private ServiceConnection mServConn = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			onServiceConnectionStatusChanged(((WalkingAboutServ.WalkingAboutBinder) service)
					.getService());
		}

		public void onServiceDisconnected(ComponentName name) {
			onServiceConnectionStatusChanged(null);
		}
	};

	// -------------------------------------------------------------------------
	//
	// Menu options
	//
	// -------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
		if (itemId == R.id.action_settings) {
			menuEventPreferences();
		} else if (itemId == R.id.action_vocal_command) {
			handleVocalCommand();
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void menuEventPreferences() {
		Intent i = new Intent()
		.setClass(this, WaPreferences.class);

		startActivity(i);
	}

}
