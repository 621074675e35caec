package biz.velnovia.wa_lib.service;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The service's speech engine. Phrases given before the engine is ready are kept and spoken
 * once it is.
 */
public class TtsServ implements TextToSpeech.OnInitListener {
	private TextToSpeech mTts = null;
	private boolean mReady = false;
	private List<String> mPending = new ArrayList<String>();

	public TtsServ(Context ctx) {
		mTts = SpeechManager.getInstance().createTTSEngine(ctx, this);
	}

	@Override
	public void onInit(int status) {
		Log.d("TtsServ", "onInit status:" + status);
		if (status != TextToSpeech.SUCCESS || mTts == null) {
			mPending.clear();
			return;
		}
		mTts.setLanguage(Locale.ITALY);
		mReady = true;
		for (int i = 0; i < mPending.size(); i++) {
			mTts.speak(mPending.get(i), TextToSpeech.QUEUE_ADD, null);
		}
		mPending.clear();
	}

	/**
	 * flush drops what is being said and queued; otherwise text is queued after it.
	 */
	public void speak(String text, boolean flush) {
		if (text == null || text.length() == 0) {
			return;
		}
		Log.d("TtsServ", "speak flush:" + flush + " " + text);
		if (!mReady) {
			if (flush) {
				mPending.clear();
			}
			mPending.add(text);
			return;
		}
		mTts.speak(text, flush ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null);
	}

	/**
	 * Releases the engine; nothing is spoken afterwards.
	 */
	public void shutdown() {
		mReady = false;
		mPending.clear();
		if (mTts != null) {
			mTts.shutdown();
			mTts = null;
		}
	}
}
