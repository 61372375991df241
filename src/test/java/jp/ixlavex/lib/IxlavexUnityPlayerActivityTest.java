/*
 * Checks each job of IxlavexUnityPlayerActivity on its own, with a freshly launched activity for
 * every test. Answers to the game are read with answer() from the "Unity" log, which the
 * UnityPlayer stub writes, and share targets are added with install(). Notification tests fire the
 * scheduled alarm by hand and read the notification that NotificationReceiver posts under the same
 * key.
 */
package jp.ixlavex.lib;

import static jp.ixlavex.lib.IxlavexExample.answer;
import static jp.ixlavex.lib.IxlavexExample.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IxlavexUnityPlayerActivityTest {

	private IxlavexUnityPlayerActivity game;
	private ShadowAlarmManager alarms;

	@Before
	public void launch() {
		Robolectric.buildActivity(IxlavexUnityPlayerActivity.class).setup();
		// The activity comes from the static field that the UnityPlayer stub sets when it is
		// constructed.
		game = (IxlavexUnityPlayerActivity) UnityPlayer.currentActivity;
		alarms = shadowOf(game.getSystemService(AlarmManager.class));
	}

	@Test
	public void launcherStartsItWithThePlayerShown() {
		Intent launcher = game.getPackageManager().getLaunchIntentForPackage(game.getPackageName());
		assertEquals(IxlavexUnityPlayerActivity.class.getName(), launcher.getComponent().getClassName());
		assertTrue(((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0) instanceof UnityPlayer);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xxhdpi")
	public void screenSizeInPixelsAndDp() {
		// xxhdpi is 3 pixels per dp, so 360 x 640 dp gives 1080 x 1920 px.
		assertEquals(1080, game.getWidthPixels(), 0);
		assertEquals(1920, game.getHeightPixels(), 0);
		assertEquals(360, game.getPointWidth(), 0);
		assertEquals(640, game.getPointHeight(), 0);
	}

	@Test
	public void elapsedRealtimeCountsSinceBoot() {
		long before = game.elapsedRealtime();
		// Advancing the shadow clock by 5 s must move elapsedRealtime by exactly 5000 ms.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
		assertEquals(before + 5000, game.elapsedRealtime());
	}

	@Test
	public void orientationIsLocked() {
		game.forceOrientationLandscape();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
		game.forceOrientationPortrait();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
	}

	private Intent shared() {
		// Fails unless the started intent is a chooser, then returns the send intent it wraps.
		Intent chooser = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	@Test
	public void chooserSharesTextAlone() {
		install("com.example.share");
		game.createChooser("Hello", "");
		// An empty path makes a text-only share.
		assertEquals("text/plain", shared().getType());
		assertEquals("ShareManager.OnShareManagerResult(0)", answer());
	}

	@Test
	public void chooserSharesTheImageTypedByItsExtension() {
		install("com.example.share");
		// The uppercase ".PNG" still gives image/png, so the extension must be matched without
		// regard to case.
		game.createChooser("Hello", "/sdcard/a.PNG");
		Intent shared = shared();
		assertEquals("image/png", shared.getType());
		assertEquals("Hello", shared.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(new File("/sdcard/a.PNG")), shared.getParcelableExtra(Intent.EXTRA_STREAM));
		game.createChooser("Hello", "/sdcard/a.jpeg");
		// ".jpeg" is expected to give the exact string "image/jpg".
		assertEquals("image/jpg", shared().getType());
	}

	@Test
	public void shareAnswersOneWhenNoAppTakesIt_andTwoForANullFile() {
		// Nothing is installed in this test, so no app takes the share and the answer is 1; a null
		// path answers 2.
		game.createChooser("Hello", "");
		assertEquals("ShareManager.OnShareManagerResult(1)", answer());
		game.createChooser("Hello", null);
		assertEquals("ShareManager.OnShareManagerResult(2)", answer());
	}

	@Test
	public void postGoesToTwitter_andAnswersOneWithoutFacebook() {
		install("com.example.share");
		install("com.twitter.android");
		game.postTwitterOrFacebook(true, "Hello", "https://a.example", "");
		Intent post = shadowOf(game).getNextStartedActivity();
		assertEquals("com.twitter.android", post.getComponent().getPackageName());
		// The text and the URL are joined by the platform line separator.
		assertEquals("Hello" + System.lineSeparator() + "https://a.example", post.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("ShareManager.OnShareManagerResult(0)", answer());
		game.postTwitterOrFacebook(false, "Hello", "https://a.example", "");
		assertEquals("ShareManager.OnShareManagerResult(1)", answer());
	}

	private Notification fireAlarm(int key) throws Exception {
		// getNextScheduledAlarm returns the earliest alarm; sending it and idling the main looper
		// lets the receiver post before the notification is read by key.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(game.getSystemService(NotificationManager.class)).getNotification(key);
	}

	@Test
	public void notificationIsShownWhenItsAlarmGoesOff() throws Exception {
		long at = System.currentTimeMillis() + 60000;
		game.sendNotification(at, 7, "Ticker", "Title", "Text", "");
		// The alarm must be set for the exact time passed in.
		assertEquals(at, alarms.peekNextScheduledAlarm().getTriggerAtMs());
		Notification shown = fireAlarm(7);
		assertEquals("Ticker", shown.tickerText);
		assertEquals("Title", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", shown.extras.getString(Notification.EXTRA_TEXT));
		// An empty sound path falls back to DEFAULT_SOUND.
		assertEquals(Notification.DEFAULT_SOUND, shown.defaults);
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		// Tapping the notification opens the launcher activity, which is this activity.
		assertEquals(IxlavexUnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
	}

	@Test
	public void sameKeyReplacesTheEarlierNotification() throws Exception {
		game.sendNotification(System.currentTimeMillis() + 60000, 7, "Ticker", "Title", "Earlier", "");
		game.sendNotification(System.currentTimeMillis() + 90000, 7, "Ticker", "Title", "Later", "/sdcard/a.ogg");
		// The second call with key 7 must replace the first alarm, not add one, and the later text
		// and sound must win when it fires.
		assertEquals(1, alarms.getScheduledAlarms().size());
		Notification shown = fireAlarm(7);
		assertEquals("Later", shown.extras.getString(Notification.EXTRA_TEXT));
		// A sound path is turned into a file Uri.
		assertEquals(Uri.fromFile(new File("/sdcard/a.ogg")), shown.sound);
	}

	@Test
	public void clearNotificationCancelsTheAlarm() {
		game.sendNotification(System.currentTimeMillis() + 60000, 7, "Ticker", "Title", "Text", "");
		game.clearNotification(7);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
