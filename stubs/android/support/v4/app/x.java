// Stand-in for the support library's notification helper (NotificationCompat), known to the app
// only by its shrunk names: each member ForegroundService calls is handed on to the platform's
// Notification.Builder and Notification.BigTextStyle.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class x {

    /** The notification builder. */
    public static class c {
        private final Notification.Builder builder;

        public c(Context context, String channelId) {
            this.builder = new Notification.Builder(context, channelId);
        }

        public c a(b style) {
            this.builder.setStyle(style.style);
            return this;
        }

        public c a(long when) {
            this.builder.setWhen(when);
            return this;
        }

        public c a(int smallIcon) {
            this.builder.setSmallIcon(smallIcon);
            return this;
        }

        public c a(Bitmap largeIcon) {
            this.builder.setLargeIcon(largeIcon);
            return this;
        }

        public c a(PendingIntent intent, boolean highPriority) {
            this.builder.setFullScreenIntent(intent, highPriority);
            return this;
        }

        public c b(int priority) {
            this.builder.setPriority(priority);
            return this;
        }

        public c c(int visibility) {
            this.builder.setVisibility(visibility);
            return this;
        }

        public Notification b() {
            return this.builder.build();
        }
    }

    /** The big-text style. */
    public static class b {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public b a(CharSequence title) {
            this.style.setBigContentTitle(title);
            return this;
        }

        public b b(CharSequence text) {
            this.style.bigText(text);
            return this;
        }
    }
}
