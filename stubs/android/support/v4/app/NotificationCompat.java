/*
 * Stand-in for the support library's NotificationCompat (not served by the registries here), with
 * the members ReminderManager calls under their shrunk names: a(icon), a(title), b(text), the
 * notification l whose fields are set directly, setVibrate, and a() that builds it.
 */
package android.support.v4.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat {

    public static class Builder {

        /** the notification being built; callers set deleteIntent, sound and audioStreamType on it */
        public Notification l = new Notification();
        private final Context context;
        private CharSequence title;
        private CharSequence text;

        public Builder(Context context) {
            this.context = context;
            l.when = System.currentTimeMillis();
        }

        /** the small icon */
        public Builder a(int icon) {
            l.icon = icon;
            return this;
        }

        /** the title */
        public Builder a(CharSequence title) {
            this.title = title;
            return this;
        }

        /** the text */
        public Builder b(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setVibrate(long[] pattern) {
            l.vibrate = pattern;
            return this;
        }

        /** builds the notification with the fields set on l */
        public Notification a() {
            Notification built = new Notification.Builder(context).setSmallIcon(l.icon).setContentTitle(title)
                    .setContentText(text).setWhen(l.when).setDeleteIntent(l.deleteIntent).setSound(l.sound)
                    .setVibrate(l.vibrate).build();
            return built;
        }
    }
}
