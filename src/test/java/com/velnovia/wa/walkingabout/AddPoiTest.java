/*
 * Robolectric tests of the add-POI form: permission checks, the channel and fix checks on sending,
 * and a full send with a photo and an audio note. launchAs starts a fresh AppHost, optionally
 * logged in, and waits for the channel list; mediaStore registers a fake media provider that maps
 * content URIs to file paths in a shared map. Camera and recorder results are answered by writing
 * files and delivering result intents. Each sent POI is then found through a POI search, and its
 * uploads are fetched over HTTP and compared byte for byte.
 */
package com.velnovia.wa.walkingabout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import biz.velnovia.wa_lib.NewPoiActivity;
import biz.velnovia.wa_lib.pois.Poi;

import com.talbetro.httpman.HttpUpload;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** Adding a POI with a photo and an audio note. */
@RunWith(RobolectricTestRunner.class)
public class AddPoiTest {
	/**
	 * Set by launchAs, which each test calls first.
	 */
	private AppHost host;
	private WalkingActivity main;

	private void launchAs(String user, String pass) {
		host = new AppHost();
		// With no user the app starts logged out and nothing is waited for.
		if (user != null) {
			host.credentials(user, pass);
		}
		main = host.launch();
		if (user != null) {
			// A non-null channel list shows that the login and the channel request have both
			// completed.
			AppHost.waitFor("login and channels", () -> host.service.getGroups() != null);
		}
	}

	/** The device's media store: a content URI for each file it scans or records, and its DATA column. */
	private final Map<String, String> media = new HashMap<>();

	/**
	 * Stands in for the device media store; URIs resolve through the media map, which the camera
	 * step also uses to find where the photo must be written.
	 */
	private void mediaStore() {
		ContentProvider store = new ContentProvider() {
			public boolean onCreate() {
				return true;
			}

			// Every query returns one row with the DATA column holding the path mapped to the URI,
			// or null for an unknown one.
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
				c.addRow(new Object[] {media.get(u.toString())});
				return c;
			}

			public Bundle call(String method, String arg, Bundle extras) {
				// Numbered by the map's size, which audio entries also use, so image and audio
				// URIs never repeat; the first call gives .../images/media/0 and stores the given
				// path under it.
				Uri uri = Uri.parse("content://media/external/images/media/" + media.size());
				media.put(uri.toString(), arg);
				Bundle out = new Bundle();
				// The new URI is returned under EXTRA_STREAM in the result bundle.
				out.putParcelable(Intent.EXTRA_STREAM, uri);
				return out;
			}

			public String getType(Uri u) {
				return null;
			}

			public Uri insert(Uri u, ContentValues v) {
				return null;
			}

			public int delete(Uri u, String s, String[] a) {
				return 0;
			}

			public int update(Uri u, ContentValues v, String s, String[] a) {
				return 0;
			}
		};
		ProviderInfo info = new ProviderInfo();
		info.authority = "media";
		store.attachInfo(host.app, info);
		// Registered under the media authority so the app's resolver reaches this provider.
		ShadowContentResolver.registerProviderInternal("media", store);
	}

	/** Drawer row 3 (add a POI) and the NewPoiActivity it starts, set up and bound. */
	private ActivityController<NewPoiActivity> openForm() {
		((ListView) main.findViewById(R.id.DrawerList)).performItemClick(null, 3, 3);
		// The drawer only asks for the form to start; its intent is then built into a real
		// activity and set up.
		Intent started = VoiceTest.awaitStarted(main, NewPoiActivity.class.getName());
		ActivityController<NewPoiActivity> c = Robolectric.buildActivity(NewPoiActivity.class, started).setup();
		AppHost.idle();
		return c;
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// ISO-8859-1 maps each byte to one character and back, so binary replies survive the
			// conversion to text unchanged.
			return new String(in.readAllBytes(), "ISO-8859-1");
		}
	}

	/** The recorder's result: a media store URI whose DATA column names the recording. */
	private void record(NewPoiActivity n, File audio, byte[] bytes) throws Exception {
		n.findViewById(R.id.NewPoiAttachNote).performClick();
		// The intent the form started for the recorder, answered below as the recorder would
		// answer it.
		Intent recorder = shadowOf(n).getNextStartedActivityForResult().intent;
		Files.write(audio.toPath(), bytes);
		// Shares the counter with photo URIs, so after one photo this gives .../audio/media/1.
		Uri uri = Uri.parse("content://media/external/audio/media/" + media.size());
		media.put(uri.toString(), audio.getPath());
		shadowOf(n).receiveResult(recorder, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** Send; the form closes and a POI search finds it by its short text (1000 km: it lies far from the seed POIs). */
	private Poi send(NewPoiActivity n, String token) {
		n.findViewById(R.id.NewPoiSendPoi).performClick();
		return sent(n, token);
	}

	private Poi sent(NewPoiActivity n, String token) {
		AppHost.waitFor("the form closing", n::isFinishing);
		// Only the search is waited on below: exactly one POI whose short text is the unique
		// token.
		main.refreshPois(false, token, 7);
		AppHost.waitFor("the new POI", () -> host.service.getPois().size() == 1
				&& token.equals(host.service.getPois().get(0).getShortDescr()));
		return host.service.getPois().get(0);
	}

	/** The bytes of the POI's uploaded audio note, once the server has it. */
	private static byte[] audioOf(Poi poi) throws Exception {
		String list = "http://dev.tours.example/index.ajax.php?m=geopoi&p=media&d1=" + poi.getId();
		// Polls the POI's media list until an entry marked MMF appears.
		AppHost.waitFor("the audio upload", () -> get(list).contains("\"MMF\""));
		// The greedy leading pattern makes this take the last "id" value in the reply.
		String id = get(list).replaceAll("(?s).*\"id\":(\\d+).*", "$1");
		return get("http://dev.tours.example/media.php?id=" + id).getBytes("ISO-8859-1");
	}

	@Test
	public void newPoiWithPhotoAndAudioIsStoredAndFound() throws Exception {
		launchAs("mario.rossi@example.org", "mario1");
		mediaStore();
		NewPoiActivity n = openForm().get();
		// The form fills its title with the current date and time.
		assertTrue(((EditText) n.findViewById(R.id.NewPoiTitle)).getText().toString()
				.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The longitude field is filled from the fix.
		assertEquals("" + AppHost.LNG, ((EditText) n.findViewById(R.id.new_poi_lng_text)).getText().toString());
		Spinner spin = (Spinner) n.findViewById(R.id.NewPoiGroup);
		assertEquals(3, spin.getCount()); // the prompt, then mario's two role-20 channels
		assertEquals(n.getString(R.string.NewPoiGroupPrompt), spin.getItemAtPosition(0));
		assertEquals("Torino e dintorni", spin.getItemAtPosition(2));

		String token = "nuovo" + System.nanoTime();
		((EditText) n.findViewById(R.id.NewPoiShortText)).setText(token);
		((EditText) n.findViewById(R.id.new_poi_lat_text)).setText("46.0712");
		spin.setSelection(2);
		AppHost.idle();

		// the camera writes its picture where EXTRA_OUTPUT says
		n.findViewById(R.id.NewPoiAttachPahoto).performClick();
		Intent camera = shadowOf(n).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The picture path is found by resolving the EXTRA_OUTPUT URI through the media map.
		File photo = new File(media.get(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString()));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A tiny 4 by 3 JPEG written where the camera would put its picture.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
		Files.write(photo.toPath(), jpeg.toByteArray());
		// No result data is passed, since the picture is already at EXTRA_OUTPUT.
		shadowOf(n).receiveResult(camera, Activity.RESULT_OK, null);
		byte[] audio = ("3gp audio " + token).getBytes("ISO-8859-1");
		record(n, new File(n.getCacheDir(), "nota.3gp"), audio);

		Poi poi = send(n, token); // at the typed latitude and the fix's longitude
		assertEquals(46.0712, poi.getLocation().getLatitude(), 1e-6);
		assertEquals(AppHost.LNG, poi.getLocation().getLongitude(), 1e-6);
		assertArrayEquals(audio, audioOf(poi));
		String info = "http://dev.tours.example/index.ajax.php?m=geopoi&p=fpoi&d1=" + poi.getId();
		// Waits until the POI's info lists exactly one image id.
		AppHost.waitFor("the photo upload", () -> get(info).matches("(?s).*\"images\":\\[\\d+\\].*"));
		// The chosen channel must be stored with the POI.
		assertTrue(get(info).contains("\"group\":2"));
		String imageId = get(info).replaceAll("(?s).*\"images\":\\[(\\d+)\\].*", "$1");
		assertArrayEquals(jpeg.toByteArray(), get("http://dev.tours.example/image.php?id=" + imageId).getBytes("ISO-8859-1"));

		// a second POI with an audio note in the same session: its upload runs too, though the
		// screen goes off and on before the insert's reply comes
		ActivityController<NewPoiActivity> c = openForm();
		n = c.get();
		((EditText) n.findViewById(R.id.NewPoiShortText)).setText(token + "b");
		((EditText) n.findViewById(R.id.new_poi_lat_text)).setText("46.0712");
		((Spinner) n.findViewById(R.id.NewPoiGroup)).setSelection(1);
		AppHost.idle();
		record(n, new File(n.getCacheDir(), "nota2.3gp"), audio);
		// With the HTTP manager disabled, the insert's reply cannot arrive until it is enabled
		// again.
		host.service.getHttpMan().setIsEnabled(false); // the reply is late
		n.findViewById(R.id.NewPoiSendPoi).performClick();
		// The form goes through pause and resume while the insert is still outstanding.
		c.pause().resume();
		AppHost.idle();
		host.service.getHttpMan().setIsEnabled(true);
		// The audio upload must still follow once the held reply is delivered.
		assertArrayEquals(audio, audioOf(sent(n, token + "b")));

		// an upload whose file has gone is no success
		assertFalse(HttpUpload.doFileUpload(new File(n.getCacheDir(), "gone.3gp").getPath(), "http://media.example/mediaup.php?pid=" + poi.getId()));
	}

	@Test
	public void refusedWhenNotLoggedInOrVisitor() {
		launchAs(null, null);
		// Logged out, the add-POI row only shows the anonymous refusal.
		ScreensTest.drawer(main, R.string.DrawerAddPoi);
		assertEquals(main.getString(R.string.anonym_not_have_permission), ShadowToast.getTextOfLatestToast());

		main.execLoginReqWrapper("anna.verdi@example.org", "anna1");
		AppHost.waitFor("anna's channels", () -> host.service.getGroups() != null);
		((ListView) main.findViewById(R.id.DrawerList)).performItemClick(null, 3, 3);
		// A user without the permission gets the visitor refusal, and the form is not started.
		assertEquals(main.getString(R.string.visitor_not_have_permission), ShadowToast.getTextOfLatestToast());
		assertNull(VoiceTest.started(main, NewPoiActivity.class.getName()));
	}

	@Test
	public void sendNeedsAChannelAndAFix() {
		launchAs("mario.rossi@example.org", "mario1");
		ActivityController<NewPoiActivity> c = openForm();
		NewPoiActivity n = c.get();
		n.findViewById(R.id.NewPoiSendPoi).performClick();
		// Sending with the channel prompt still selected is refused first.
		assertEquals(n.getString(R.string.ErrorNoGroupSelected), ShadowToast.getTextOfLatestToast());

		((Spinner) n.findViewById(R.id.NewPoiGroup)).setSelection(1);
		AppHost.idle();
		// while the form is in the background the service is created again, this time without a fix
		c.pause().saveInstanceState(new Bundle()).stop();
		shadowOf((LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		host.startService();
		AppHost.waitFor("login and channels", () -> host.service.getGroups() != null);
		c.restart().resume();
		AppHost.idle();
		n.findViewById(R.id.NewPoiSendPoi).performClick();
		assertEquals(n.getString(R.string.ErrorNoLocation), ShadowToast.getTextOfLatestToast());
		// The refusal keeps the form open, so the typed data is not lost.
		assertTrue(!n.isFinishing());
	}
}
