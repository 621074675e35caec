package biz.velnovia.wa_lib.service;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.util.Log;

/**
 * Shared entry point to the text-to-speech engine and the speech recogniser.
 */
public class SpeechManager {
	private static SpeechManager sInstance = null;

	private SpeechManager() {
	}

	public static synchronized SpeechManager getInstance() {
		if (sInstance == null) {
			sInstance = new SpeechManager();
		}
		return sInstance;
	}

	/**
	 * Asks the engine to check its voice data; the answer comes back to the activity's
	 * onActivityResult with requestCode. Without a checker nothing happens.
	 */
	public void retrieveTTSEngineResources(Activity activity, int requestCode) {
		Intent check = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		try {
			activity.startActivityForResult(check, requestCode);
		} catch (ActivityNotFoundException e) {
			Log.d("SpeechManager", "retrieveTTSEngineResources no checker: " + e.getMessage());
		}
	}

	/**
	 * A new engine; listener.onInit tells when it can speak.
	 */
	public TextToSpeech createTTSEngine(Context ctx, TextToSpeech.OnInitListener listener) {
		return new TextToSpeech(ctx, listener);
	}

	/**
	 * Opens the recogniser (free form, Italian) showing prompt; the phrases come back to the
	 * activity's onActivityResult with requestCode. May be called from any thread: the activity
	 * is started on the UI thread, and the ActivityNotFoundException for a device without a
	 * recogniser is thrown here, on the calling thread.
	 */
	public void listenToSpeech(final Activity activity, String prompt, final int requestCode) throws ActivityNotFoundException {
		final Intent listen = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		listen.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		listen.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "it-IT");
		listen.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);

		if (listen.resolveActivity(activity.getPackageManager()) == null) {
			throw new ActivityNotFoundException("No activity for " + RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					activity.startActivityForResult(listen, requestCode);
				} catch (ActivityNotFoundException e) {
					// the recogniser went away between the check and the start
					Log.e("SpeechManager", "listenToSpeech: " + e.getMessage());
				}
			}
		});
	}
}
