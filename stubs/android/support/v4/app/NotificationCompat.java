/*
 * Stand-in for the Android support library's NotificationCompat (android.support.v4.app), which no
 * registry reachable here serves: only the members the app calls, under the (obfuscated) names it
 * calls them by. The builder fills a platform Notification and hands it out when built.
 */
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {

	public static class Builder {
		private final Context context;
		private CharSequence title;
		private CharSequence text;
		/** the notification being built; callers set its delete intent and sound directly */
		public Notification l = new Notification();

		public Builder(Context context) {
			this.context = context;
			l.when = System.currentTimeMillis();
		}

		/** small icon */
		public Builder a(int icon) {
			l.icon = icon;
			return this;
		}

		/** title */
		public Builder a(CharSequence title) {
			this.title = title;
			return this;
		}

		/** text */
		public Builder b(CharSequence text) {
			this.text = text;
			return this;
		}

		public Builder setVibrate(long[] pattern) {
			l.vibrate = pattern;
			return this;
		}

		/** builds the notification */
		public Notification a() {
			Notification.Builder builder = new Notification.Builder(context)
					.setSmallIcon(l.icon)
					.setContentTitle(title)
					.setContentText(text)
					.setWhen(l.when)
					.setDeleteIntent(l.deleteIntent);
			Notification built = builder.build();
			built.sound = l.sound;
			built.audioStreamType = l.audioStreamType;
			built.vibrate = l.vibrate;
			return built;
		}
	}
}
