/*
 * Runs the activity's jobs end to end under Robolectric and prints each result rather than
 * asserting it. Answers meant for the game are read back from the "Unity" log tag by answer(), and
 * print() shows the intent each share job started. The alarm is fired by hand so that
 * NotificationReceiver runs and its notification can be read back. install() and answer() are also
 * used by IxlavexUnityPlayerActivityTest, so changing them changes both.
 */
package jp.ixlavex.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

/**
 * The start: Android (Robolectric) launches the activity, then this does the game's part, calling
 * each job as a game script would and printing what comes back. Run: mvn test -Dtest=IxlavexExample
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class IxlavexExample {

	@Test
	public void run() throws Exception {
		Robolectric.buildActivity(IxlavexUnityPlayerActivity.class).setup();
		// The activity is taken from the static field that the UnityPlayer stub's constructor
		// fills in, not from the controller built on the line above.
		IxlavexUnityPlayerActivity game = (IxlavexUnityPlayerActivity) UnityPlayer.currentActivity;
		// With the w360dp-h640dp-xxhdpi qualifiers (3 pixels per dp) this prints 1080 x 1920 px
		// and 360 x 640 dp, the values the unit test asserts.
		System.out.println("px: " + game.getWidthPixels() + " x " + game.getHeightPixels());
		System.out.println("dp: " + game.getPointWidth() + " x " + game.getPointHeight());
		System.out.println("elapsedRealtime: " + game.elapsedRealtime());
		game.forceOrientationPortrait();
		System.out.println("portrait: requested " + game.getRequestedOrientation());
		game.forceOrientationLandscape();
		System.out.println("landscape: requested " + game.getRequestedOrientation());

		// Apps on the device: a share target and Twitter, no Facebook
		install("com.example.share");
		install("com.twitter.android");
		// An empty path shares text alone; the next call, with a path, shares an image.
		game.createChooser("Hello", "");
		print("createChooser, text", game);
		game.createChooser("Hello", "/sdcard/shot.png");
		print("createChooser, image", game);
		// Twitter is installed above but Facebook is not, so the false call below is expected to
		// answer 1.
		game.postTwitterOrFacebook(true, "Hello", "https://example.com", "");
		print("Twitter", game);
		game.postTwitterOrFacebook(false, "Hello", "https://example.com", "");
		print("Facebook", game);

		game.sendNotification(System.currentTimeMillis() + 60000, 1, "Ticker", "Title", "Text", "");
		ShadowAlarmManager alarms = shadowOf(game.getSystemService(AlarmManager.class));
		// Robolectric does not fire alarms when their time comes, so the alarm's PendingIntent is
		// sent directly, and the main looper is idled so the broadcast reaches the receiver before
		// the notification is read.
		alarms.getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = shadowOf(game.getSystemService(NotificationManager.class)).getNotification(1);
		System.out.println("notification 1: " + shown.extras.get(Notification.EXTRA_TITLE)
				+ " / " + shown.extras.get(Notification.EXTRA_TEXT));
		game.sendNotification(System.currentTimeMillis() + 60000, 2, "Ticker", "Title", "Later", "");
		// Schedules a second alarm for key 2 only to cancel it before it fires; the printed count
		// shows what is left.
		game.clearNotification(2);
		System.out.println("alarms after clearNotification(2): " + alarms.getScheduledAlarms().size());
	}

	private static void print(String job, IxlavexUnityPlayerActivity game) {
		Intent intent = shadowOf(game).getNextStartedActivity();
		// A chooser wraps the real send intent under EXTRA_INTENT, so it is unwrapped; a direct
		// post such as Twitter has no such extra and is printed as it is.
		if (intent != null && intent.hasExtra(Intent.EXTRA_INTENT)) {
			intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		// The intent is null when no activity was started, for example when no app took the share.
		System.out.println(job + ": " + answer() + ", started " + intent + (intent == null ? "" : " " + intent.getExtras()));
	}

	/** The last answer that reached UnitySendMessage */
	static String answer() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		// There must be at least one "Unity" log entry; with none, get(-1) throws.
		return logs.get(logs.size() - 1).msg;
	}

	/** Installs an app whose activity takes ACTION_SEND of any type */
	static void install(String packageName) {
		ComponentName app = new ComponentName(packageName, packageName + ".Post");
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(app);
		IntentFilter filter = IntentFilter.create(Intent.ACTION_SEND, "*/*");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		pm.addIntentFilterForActivity(app, filter);
	}
}
