// Stand-in for androidx NotificationCompat (obfuscated name d): a builder (d_2) and big-text style (b_2)
// that build a real android.app.Notification.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class d {
    public static class b_2 {
        CharSequence bigText;

        public b_2 h(CharSequence bigText) {
            this.bigText = bigText;
            return this;
        }
    }

    public static class d_2 {
        private final Context context;
        private int smallIcon;
        private b_2 style;
        private boolean autoCancel;
        private CharSequence contentTitle;
        private PendingIntent contentIntent;

        public d_2(Context context) {
            this.context = context;
        }

        public d_2 m(int smallIcon) {
            this.smallIcon = smallIcon;
            return this;
        }

        public d_2 n(b_2 style) {
            this.style = style;
            return this;
        }

        public d_2 e(boolean autoCancel) {
            this.autoCancel = autoCancel;
            return this;
        }

        public d_2 h(CharSequence contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public d_2 g(PendingIntent contentIntent) {
            this.contentIntent = contentIntent;
            return this;
        }

        @SuppressWarnings("deprecation")
        public Notification b() {
            Notification.Builder builder = new Notification.Builder(context)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(contentTitle)
                    .setAutoCancel(autoCancel)
                    .setContentIntent(contentIntent);
            if (style != null) {
                builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
            }
            return builder.build();
        }
    }
}
