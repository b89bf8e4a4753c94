/*
 * Stand-in for androidx.core.app.NotificationCompat (AndroidX is served only as AARs): its Builder
 * and BigTextStyle hand on to the framework's Notification.Builder and Notification.BigTextStyle.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {
    public static class Builder {
        private final Notification.Builder framework;

        public Builder(Context context, String channelId) {
            framework = new Notification.Builder(context, channelId);
        }

        /** @deprecated give a notification channel id. */
        @Deprecated
        public Builder(Context context) {
            framework = new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            framework.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            framework.setLargeIcon(icon);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            framework.setContentIntent(intent);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            framework.setTicker(tickerText);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            framework.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            framework.setContentText(text);
            return this;
        }

        public Builder setStyle(Style style) {
            framework.setStyle(style == null ? null : style.framework());
            return this;
        }

        public Notification build() {
            return framework.build();
        }
    }

    public abstract static class Style {
        abstract Notification.Style framework();
    }

    public static class BigTextStyle extends Style {
        private final Notification.BigTextStyle framework = new Notification.BigTextStyle();

        public BigTextStyle() {
        }

        public BigTextStyle bigText(CharSequence text) {
            framework.bigText(text);
            return this;
        }

        @Override
        Notification.Style framework() {
            return framework;
        }
    }
}
