/*
 * Exposes native Android helpers on the Unity activity: screen size queries, orientation locks,
 * sharing, and local notifications scheduled through the alarm service. The two share methods
 * build a send intent with createAppIntent. The MIME type comes from getIntentTypeForImage. Each
 * share method reports one result code back to Unity through UnitySendMessage. sendNotification
 * and clearNotification are linked by primaryKey, which acts as the request code identifying one
 * pending broadcast.
 */
package jp.ixlavex.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;

import com.nifty.cloud.mb.ncmbgcmplugin.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.List;
import java.util.Locale;

/**
 * Unity のアクティビティをラップする
 * 注意：ncmbgcmplugin が必要なのでプロジェクトには入れること
 */
public class IxlavexUnityPlayerActivity extends UnityPlayerActivity {

	public static final String TAG = "IxlavexUnityPlayerActivity";
	/**
	 * The share methods send their result to this game object and callback method: 0 for started,
	 * 1 for no matching app, 2 for an exception.
	 */
	public static final String UNITY_SEND_GAMEOBJECT = "ShareManager";
	public static final String UNITY_SEND_CALLBACK = "OnShareManagerResult";
	public static final String RESULT_SUCCESS = "0";
	public static final String RESULT_NOT_AVAILABLE = "1";
	public static final String RESULT_ERROR = "2";
	public static final String BR = System.getProperty("line.separator");

	/**
	 * 画面サイズ取得：px
	 */
	public float getWidthPixels() {
		DisplayMetrics dm = new DisplayMetrics();
		// getRealMetrics gives the full display size, including areas used by system bars.
		getWindowManager().getDefaultDisplay().getRealMetrics(dm);

		return dm.widthPixels;
	}

	public float getHeightPixels() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(dm);

		return dm.heightPixels;
	}

	/**
	 * 画面サイズ取得：dp
	 */
	public float getPointWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(dm);

		// Pixels are divided by density to get dp, so 1080 px at density 3.0 gives 360.
		return (dm.widthPixels / dm.density);
	}

	public float getPointHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(dm);

		return (dm.heightPixels / dm.density);
	}

	/**
	 * 起動からの時間を取得
	 */
	public long elapsedRealtime() {

		return SystemClock.elapsedRealtime();
	}

	/**
	 * 縦画面
	 */
	public void forceOrientationPortrait(){
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * 横画面
	 */
	public void forceOrientationLandscape(){
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	/**
	 * 既存の UnityPlayer があれば終了させてから生成し直す
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Quits a player left in the inherited field before super.onCreate builds a fresh one, so
		// two players never run together.
		if (mUnityPlayer != null) {
			mUnityPlayer.quit();
			mUnityPlayer = null;
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * The empty body drops any intent delivered to the running activity, and the parent's handling
	 * is skipped.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// 新しいインテントは無視する
	}

	/**
	 * 画像共有
	 * @param message
	 * @param file
	 */
	public void createChooser (String message, String file) {

		// Stays success unless no app matches. An exception goes to the catch instead, so each
		// call sends exactly one result.
		String result = RESULT_SUCCESS;

		try {
			String mimeType = "text/plain";
			// An empty file means a text-only share. A null file throws here, which the catch
			// reports as an error.
			if(file.equals("") == false) {

				mimeType = getIntentTypeForImage(file);
			}

			// A null package means any app that accepts this type is enough.
			Intent intent = createAppIntent(null, Intent.ACTION_SEND, mimeType);
			if (intent != null) {

				intent.putExtra(Intent.EXTRA_TEXT, message);
				if(file.equals("") == false) {

					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
				}

				// Wrapping the intent in a chooser lets the user pick among all matching apps.
				UnityPlayer.currentActivity.startActivity(Intent.createChooser(intent, "Share"));

			} else {

				result = RESULT_NOT_AVAILABLE;
			}

			// 処理結果をUnityへ返す
			UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, result);

		} catch (Exception e) {
			Log.e(TAG, "createChooser" ,e);
			UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, RESULT_ERROR);
		}
	}

	/**
	 * Create Share Intent（Twitter・Facebook投稿）
	 * @param isTwitter
	 * @param message
	 * @param url
	 * @param file
	 */
	public void postTwitterOrFacebook(boolean isTwitter, String message, String url, String file) {
		String packageName = "com.facebook.katana";
		// isTwitter only selects which package the intent must resolve to.
		if (isTwitter) packageName = "com.twitter.android";

		String result = RESULT_SUCCESS;

		try {
			String mimeType = "text/plain";
			if(file.equals("") == false) {

				mimeType = getIntentTypeForImage(file);
			}

			// Returns null when that package has no matching activity, which becomes result 1.
			Intent intent = createAppIntent(packageName, Intent.ACTION_SEND, mimeType);

			if (intent != null) {

				// The posted text is the message, the platform line separator, then url.
				intent.putExtra(Intent.EXTRA_TEXT, message + BR + url);
				if(file.equals("") == false) {

					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
				}

				// Started directly without a chooser, because createAppIntent has already pointed
				// the intent at one activity.
				UnityPlayer.currentActivity.startActivity(intent);

			} else {

				result = RESULT_NOT_AVAILABLE;
			}

			// 処理結果をUnityへ返す
			UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, result);

		} catch (Exception e) {
			Log.e(TAG, "postTwitterOrFacebook" ,e);
			UnityPlayer.UnitySendMessage(UNITY_SEND_GAMEOBJECT, UNITY_SEND_CALLBACK, RESULT_ERROR);
		}
	}

	/**
	 * アプリ検索にヒットするインテントの取得
	 * @param packageName
	 * @param action
	 * @param type
	 * @throws Exception
	 */
	private Intent createAppIntent (String packageName, String action, String type) throws Exception {

		try {
			Intent intent = new Intent(action);
			intent.setType(type);

			final PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
			// MATCH_DEFAULT_ONLY keeps only activities that startActivity could reach with this
			// implicit intent.
			List<ResolveInfo> activities	= pm.queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );

			if ((packageName != "") && (packageName != null)) {

				ResolveInfo best = null;
				// The first activity found in the wanted package is used.
				for (final ResolveInfo info : activities) {
					if (info.activityInfo.packageName.equals(packageName)) {
						best = info; break;
					}
				}

				if (best != null) {
					// setClassName makes the intent explicit, so no other app can take it.
					intent.setClassName(best.activityInfo.packageName, best.activityInfo.name); return intent;
				}

			} else {
				if (activities.isEmpty() == false) {
					return intent;
				}
			}

		} catch (Exception e){
			throw e;
		}

		// Null tells callers no activity can handle the action and type.
		return null;
	}

	/**
	 * 画像のタイプ取得
	 * @param imagePath
	 */
	private String getIntentTypeForImage(String imagePath) {

		// Takes the text after the last dot and lowercases it, so "shot.PNG" gives "png". A path
		// with no dot keeps the whole path, which falls to the jpg type.
		String imageExt = imagePath.substring(imagePath.lastIndexOf(".") + 1).toLowerCase(Locale.getDefault());

		if ("png".equals(imageExt)) {

			return "image/png";

		} else {

			// Any extension other than png is labelled with the jpg type.
			return "image/jpg";
		}
	}

	/**
	 * プッシュ通知
	 * @param sendTime		通知送信時間
	 * @param primaryKey	プライマリキー
	 * @param ticker		通知バーに表示されるテキスト
	 * @param title			通知の詳細画面に表示されるタイトルテキスト
	 * @param text			通知の詳細画面に表示されるテキスト
	 * @param soundName		サウンド
	 */
	public void sendNotification(
			long sendTime,
			int primaryKey, String ticker, String title, String text, String soundName) {
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		Intent i = new Intent(context, NotificationReceiver.class);

		i.putExtra("PRIMARY_KEY", primaryKey);
		i.putExtra("TICKER", ticker);
		i.putExtra("CONTENT_TITLE", title);
		i.putExtra("CONTENT_TEXT", text);
		i.putExtra("SOUND_PATH", soundName);

		// primaryKey is the request code, so scheduling again with the same key replaces the
		// earlier alarm and its extras instead of adding a second one.
		PendingIntent pending = PendingIntent.getBroadcast(context, primaryKey, i, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP reads sendTime as wall-clock milliseconds since the epoch and wakes the
		// device at that time.
		am.set(AlarmManager.RTC_WAKEUP, sendTime, pending);
	}

	/**
	 * プッシュ通知の削除
	 */
	public void clearNotification(int primaryKey) {
		Context context = UnityPlayer.currentActivity.getApplicationContext();
		Intent intent = new Intent(context, NotificationReceiver.class);
		// Built with the same receiver and request code as in sendNotification, so it matches that
		// alarm even without the extras.
		PendingIntent sender = PendingIntent.getBroadcast(context, primaryKey, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Removes any alarm whose intent matches. Without this, a scheduled notification would
		// still fire.
		am.cancel(sender);
		// Also cancels the PendingIntent itself, so the system drops it once the alarm is gone.
		sender.cancel();
	}
}
