/*
 * Tests the voice commands of the main screen, the new POI form and the POI details by faking both
 * sides of speech. A recogniser registered with the package manager lets the app open the
 * recognition intent, and say() answers that intent with a chosen phrase. Robolectric's
 * TextToSpeech shadow records what each engine speaks. loggedIn sets the fix, compass, recogniser
 * and engines, then logs in and waits for POIs. ttsReady fires the init callback of the most
 * recently created engine, so it must be called right after the screen that creates one. spoken
 * and started are static and shared with ScreensTest.
 */
package com.velnovia.wa.walkingabout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import biz.velnovia.wa_lib.NewPoiActivity;
import biz.velnovia.wa_lib.PoiDetailsActivity;
import biz.velnovia.wa_lib.WalkingAboutActivity;
import biz.velnovia.wa_lib.pois.Poi;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The voice commands of the main screen, of the new POI form and of the POI details. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
	static final String MARIO = "mario.rossi@example.org";
	/** What the service's engine said. */
	static List<String> serviceSaid;

	/** A fix, the compass at azimuth, a recogniser installed, the TTS engines ready, then Mario logs in (Login dialog's Accept). */
	static WalkingActivity loggedIn(AppHost host, float azimuth) {
		// Without this entry the app finds no recogniser and shows the not-available toast, as
		// withoutARecogniserEachScreenSaysSo expects.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "com.example.voice";
		ri.activityInfo.name = "com.example.voice.Recognizer";
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), ri);
		// The fix is set before the service starts.
		host.fix(AppHost.LAT, AppHost.LNG).startService();
		// The service creates its engine before the activity, so the last engine at this point is
		// the service's.
		serviceSaid = ttsReady();
		host.azimuth(azimuth);
		WalkingActivity a = host.launch();
		// Now the last engine is the activity's, which must also report ready before commands are
		// spoken.
		ttsReady();
		a.execLoginReqWrapper(MARIO, "mario1");
		AppHost.waitFor("login and POIs", () -> host.service.getConnectionServ().isLoggedIn()
				&& host.service.getGroups() != null && host.service.getPois().size() > 0);
		return a;
	}

	/** The engine just created tells it is ready; its spoken texts. */
	static List<String> ttsReady() {
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return spoken(tts);
	}

	static List<String> spoken(TextToSpeech tts) {
		// A live view over the shadow's list: every call reads it again, so lines spoken later
		// show up through the same object.
		return new AbstractList<String>() {
			@Override
			public String get(int i) {
				return shadowOf(tts).getSpokenTextList().get(i);
			}

			@Override
			public int size() {
				return shadowOf(tts).getSpokenTextList().size();
			}
		};
	}

	/** The next activity a started whose action or class name is what, passing over others; null if none. */
	static Intent started(Activity a, String what) {
		// Draws started intents until one matches by action or by component class name. Intents
		// that do not match are consumed, so a later call cannot find them. The result is null
		// once the queue is empty.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
			if (what.equals(i.getAction()) || i.getComponent() != null && what.equals(i.getComponent().getClassName())) {
				return i;
			}
		}
		return null;
	}

	/** Waits for the app to start that activity (it may do so from a background thread). */
	static Intent awaitStarted(Activity a, String what) {
		Intent[] got = {null};
		// A one-element array carries the match out of the lambda.
		AppHost.waitFor(what, () -> (got[0] = started(a, what)) != null);
		return got[0];
	}

	/** The user answers the recogniser the app opens. */
	static void say(Activity a, String phrase) {
		Intent rec = awaitStarted(a, RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		// The recogniser is asked for Italian.
		assertEquals("it-IT", rec.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		// The answer is a single-result list holding the phrase, delivered as RESULT_OK to the
		// activity that opened the recogniser.
		shadowOf(a).receiveResult(rec, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
				RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(phrase))));
		// Runs the handlers the result posts before the caller checks speech or views.
		AppHost.idle();
	}

	static void vocalCommand(Activity a) {
		a.onOptionsItemSelected(new RoboMenuItem(R.id.action_vocal_command));
	}

	@Test
	public void spokenPhrasesReachTheirCommands() {
		AppHost host = new AppHost();
		WalkingActivity a = loggedIn(host, 0);
		List<String> said = spoken(ShadowTextToSpeech.getLastTextToSpeechInstance());
		PreferenceManager.getDefaultSharedPreferences(a).edit()
				.putString(a.getString(R.string.PrefsTrackingEmailKey), "note@example.org").commit();

		vocalCommand(a);
		assertEquals(a.getString(R.string.actVoiceCommands_msgWaitForCommands), said.get(said.size() - 1));
		// After "menu" and after an unknown phrase the app listens again, so the next say follows
		// with no new vocal command.
		say(a, "menu");
		assertTrue(said.contains("I comandi vocali a tua disposizione sono: "));
		say(a, "apri la finestra");
		assertEquals(a.getString(R.string.actVoiceCommands_msgUnknowCommand), said.get(said.size() - 1));
		say(a, "cosa è quello");
		assertEquals(a.getString(R.string.poiTab), a.getActionBar().getSelectedTab().getText());
		// Each later command starts with the vocal command menu again.
		vocalCommand(a);
		say(a, "nota vocale");
		assertTrue(started(a, MediaStore.Audio.Media.RECORD_SOUND_ACTION) != null);
		vocalCommand(a);
		say(a, "guidami verso la mole");
		assertEquals("google.navigation:q=45.069,7.6933", started(a, Intent.ACTION_VIEW).getDataString());
		vocalCommand(a);
		say(a, "informazioni museo egizio");
		Intent details = started(a, PoiDetailsActivity.class.getName());
		// The details intent carries POI id 1 and is flagged as opened by voice.
		assertEquals(1, details.getIntExtra(PoiDetailsActivity.E_POIID, 0));
		assertTrue(details.getBooleanExtra("fromVocal", false));
		vocalCommand(a);
		say(a, "aggiorna poi");
		assertEquals("Lista poi aggiornata", said.get(said.size() - 1));
		vocalCommand(a);
		say(a, "stop");
		assertEquals(a.getString(R.string.actVoiceCommands_msgGoodbyeCommand), said.get(said.size() - 1));
	}

	@Test
	public void spokenDistanceSetsTheSearchRadius() {
		AppHost host = new AppHost();
		WalkingActivity a = loggedIn(host, 0);
		List<String> said = spoken(ShadowTextToSpeech.getLastTextToSpeechInstance());
		vocalCommand(a);
		say(a, "imposta la distanza");
		assertEquals("Che distanza vuoi impostare?", said.get(said.size() - 1));
		say(a, "boh");
		assertTrue(said.get(said.size() - 1).startsWith("Distanza sconosciuta"));
		// "50 chilometri" is not taken for 5 km
		say(a, "50 chilometri");
		// POI 9 appears only with the wide radius and disappears again at 150 m.
		AppHost.waitFor("POIs within 50 km", () -> host.service.getPois().findById(9) != null);
		assertTrue(said.contains("Distanza impostata a 50 chilometri"));
		say(a, "distanza");
		say(a, "150 metri");
		AppHost.waitFor("POIs within 150 m", () -> host.service.getPois().findById(9) == null);
		// Every POI left lies within 150 m of the reference point.
		for (Poi p : host.service.getPois()) {
			assertTrue(p.getTitle(), p.getDistanceFromRef() <= 150);
		}
		assertTrue(said.contains("Distanza impostata a 150 metri"));
		say(a, "distanza"); // back to commands
		say(a, "1000 chilometri"); // not taken for 1000 metri nor 100 chilometri
		assertTrue(said.contains("Distanza impostata a 1000 chilometri"));
		awaitStarted(a, RecognizerIntent.ACTION_RECOGNIZE_SPEECH); // back to commands
	}

	/** The form opened by voice (as menuEventAddPoi(true)): title, texts, channel and "confermo". */
	@Test
	public void spokenNewPoiIsSent() {
		AppHost host = new AppHost();
		loggedIn(host, 0);
		NewPoiActivity a = Robolectric.buildActivity(NewPoiActivity.class,
				new Intent(host.app, NewPoiActivity.class).putExtra("fromVocal", true)).setup().get();
		List<String> said = ttsReady();
		// With this check on, starting an activity that does not resolve fails, so the return to
		// the main screen must target a real activity.
		shadowOf(host.app).checkActivities(true);
		// nanoTime makes the title unique, so the later search by that title returns only this
		// POI.
		String title = "Fontanella " + System.nanoTime();
		say(a, title);
		assertEquals(title, ((EditText) a.findViewById(R.id.NewPoiTitle)).getText().toString());
		say(a, "acqua fresca");
		say(a, "una fontanella in ghisa");
		assertEquals("acqua fresca", ((EditText) a.findViewById(R.id.NewPoiShortText)).getText().toString());
		assertEquals("una fontanella in ghisa", ((EditText) a.findViewById(R.id.NewPoiLongText)).getText().toString());
		say(a, "canale centro storico");
		assertEquals("Centro storico", ((Spinner) a.findViewById(R.id.NewPoiGroup)).getSelectedItem());
		assertTrue(said.contains("Il canale Centro storico \u00e8 stato selezionato"));
		say(a, "confermo");
		AppHost.waitFor("POI sent", a::isFinishing);
		assertTrue(started(a, WalkingAboutActivity.class.getName()) != null);
		// Searches by the unique title, then waits for a reply of exactly one POI carrying the
		// spoken texts.
		host.service.requestUpdatePois(title, 1000, 0, 0, false);
		AppHost.waitFor("new POI found", () -> host.service.getPois().size() == 1);
		assertEquals("acqua fresca", host.service.getPois().get(0).getShortDescr());
		assertEquals("una fontanella in ghisa", host.service.getPois().get(0).getDescription());
	}

	/** Details screen: the menu reads title and short text, "descrizione" the description. */
	@Test
	public void detailsReadThePoiAloud() {
		AppHost host = new AppHost();
		loggedIn(host, 0);
		PoiDetailsActivity a = Robolectric.buildActivity(PoiDetailsActivity.class,
				new Intent(host.app, PoiDetailsActivity.class).putExtra(PoiDetailsActivity.E_POIID, 1)).setup().get();
		List<String> said = ttsReady();
		AppHost.waitFor("POI info", () -> "Museo Egizio".equals(((TextView) a.findViewById(R.id.PoiShowTitle)).getText().toString()));
		vocalCommand(a);
		// The whole spoken list: the title with its prefix, the short text, then the prompt and
		// nothing more.
		assertEquals(Arrays.asList("POI: Museo Egizio", "La più antica collezione egizia del mondo dopo quella del Cairo.",
				a.getString(R.string.poiDetailsVoiceCommands_msgWaitForCommands)), said);
		say(a, "leggi la descrizione");
		// Index 3 is the first line after those three.
		assertTrue(said.get(3).startsWith("Fondato nel 1824, il Museo Egizio custodisce"));
		awaitStarted(a, RecognizerIntent.ACTION_RECOGNIZE_SPEECH); // listens again
	}

	/** Opened by voice it listens at once; unknown words ask again, "naviga" drives there, "stop" says goodbye. */
	@Test
	public void detailsCommandsByVoice() {
		AppHost host = new AppHost();
		loggedIn(host, 0);
		PoiDetailsActivity a = Robolectric.buildActivity(PoiDetailsActivity.class, new Intent(host.app, PoiDetailsActivity.class)
				.putExtra(PoiDetailsActivity.E_POIID, 3).putExtra("fromVocal", true)).setup().get();
		List<String> said = ttsReady();
		AppHost.waitFor("POI info", () -> ((TextView) a.findViewById(R.id.PoiShowTitle)).getText().length() > 0);
		// Opened by voice, the screen speaks the prompt at once without the menu.
		assertEquals(a.getString(R.string.poiDetailsVoiceCommands_msgWaitForCommands), said.get(0));
		say(a, "boh");
		assertEquals(a.getString(R.string.actVoiceCommands_msgUnknowCommand), said.get(1));
		say(a, "naviga");
		assertEquals("google.navigation:q=45.0711,7.6857", started(a, Intent.ACTION_VIEW).getDataString());
		assertEquals("Navigo verso Palazzo Madama", said.get(2));
		vocalCommand(a);
		say(a, "stop");
		assertEquals(a.getString(R.string.actVoiceCommands_msgGoodbyeCommand), said.get(said.size() - 1));
	}

	/** Without a recogniser each screen says so; details asked before the POI has come say only the prompt. */
	@Test
	public void withoutARecogniserEachScreenSaysSo() {
		AppHost host = new AppHost();
		WalkingActivity a = host.launch();
		ttsReady();
		vocalCommand(a);
		awaitToast(a.getString(R.string.error_speech_to_text_not_available));
		// With HTTP off, the POI has not arrived when the menu is pressed.
		host.service.getHttpMan().setIsEnabled(false); // the POI's reply is late
		PoiDetailsActivity d = Robolectric.buildActivity(PoiDetailsActivity.class,
				new Intent(host.app, PoiDetailsActivity.class).putExtra(PoiDetailsActivity.E_POIID, 9)).setup().get();
		List<String> said = ttsReady();
		vocalCommand(d);
		// Only the prompt is said, with no title or short text.
		assertEquals(Arrays.asList(d.getString(R.string.poiDetailsVoiceCommands_msgWaitForCommands)), said);
		host.service.getHttpMan().setIsEnabled(true);
		awaitToast(a.getString(R.string.error_speech_to_text_not_available));
		Robolectric.buildActivity(NewPoiActivity.class, new Intent(host.app, NewPoiActivity.class).putExtra("fromVocal", true)).setup();
		ttsReady();
		awaitToast(a.getString(R.string.error_speech_to_text_not_available));
	}

	/** Waits for a new toast with that text. */
	static void awaitToast(String text) {
		// The count is taken first, so an earlier toast with the same text cannot satisfy the
		// wait.
		int shown = ShadowToast.shownToastCount();
		AppHost.waitFor(text, () -> ShadowToast.shownToastCount() > shown && text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Voice form: a channel that is not the user's is not chosen, and only "confermo" sends. */
	@Test
	public void spokenNewPoiNeedsAChannelMatchAndConfirmation() {
		AppHost host = new AppHost();
		loggedIn(host, 0);
		NewPoiActivity a = Robolectric.buildActivity(NewPoiActivity.class,
				new Intent(host.app, NewPoiActivity.class).putExtra("fromVocal", true)).setup().get();
		List<String> said = ttsReady();
		say(a, "titolo");
		say(a, "breve");
		say(a, "lunga");
		say(a, "canale archivio");
		// The spinner stays at position 0 when no channel matches.
		assertEquals(0, ((Spinner) a.findViewById(R.id.NewPoiGroup)).getSelectedItemPosition());
		assertTrue(said.contains("Non ci sono canali corrispondenti a quello desiderato. Usa la lista per selezionarlo"));
		assertEquals(a.getString(R.string.actVoiceCommands_msgWaitForSave), said.get(said.size() - 1));
		say(a, "annulla");
		// "annulla" neither returns to the main screen nor closes the form.
		assertNull(started(a, WalkingAboutActivity.class.getName()));
		assertFalse(a.isFinishing());
	}
}
