/*
 * Posts a notification built from a broadcast's extras: a key, ticker, title, text and an optional
 * sound file path. The key is used both as the tap PendingIntent's request code and as the
 * notification id, so a later broadcast with the same key replaces the shown notification instead
 * of adding one.
 */
package jp.ixlavex.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * sendNotification のアラームを受けて通知を表示する
 */
public class NotificationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without the extra falls back to key 0.
		int primaryKey = intent.getIntExtra("PRIMARY_KEY", 0);
		String soundPath = intent.getStringExtra("SOUND_PATH");

		// タップでゲームを開き、通知は消える
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// FLAG_UPDATE_CURRENT reuses any PendingIntent with this request code and refreshes it
		// with this launch intent.
		PendingIntent content = PendingIntent.getActivity(context, primaryKey, launch, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification.Builder builder = new Notification.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setTicker(intent.getStringExtra("TICKER"))
				.setContentTitle(intent.getStringExtra("CONTENT_TITLE"))
				.setContentText(intent.getStringExtra("CONTENT_TEXT"))
				.setContentIntent(content)
				.setAutoCancel(true);

		// サウンド：指定がなければ既定の音
		if (soundPath == null || soundPath.equals("")) {
			builder.setDefaults(Notification.DEFAULT_SOUND);
		} else {
			builder.setSound(Uri.fromFile(new File(soundPath)));
		}

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting again with the same id replaces the earlier notification.
		nm.notify(primaryKey, builder.build());
	}
}
