// Stand-in for androidx.core.app.NotificationCompat (AndroidX Core library). The Builder builds a real
// android.app.Notification through the platform Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

public class NotificationCompat {

    private NotificationCompat() {
    }

    public static class Builder {
        private final Notification.Builder builder;
        private Style style;

        public Builder(Context context, String channelId) {
            // The platform constructor that takes a channel id exists only from API 26, while the
            // AndroidX builder also works on older versions and ignores the channel there.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            builder.setTicker(tickerText);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setColor(int argb) {
            builder.setColor(argb);
            return this;
        }

        public Builder setStyle(Style style) {
            this.style = style;
            return this;
        }

        public Builder setSound(Uri sound) {
            builder.setSound(sound);
            return this;
        }

        public Builder setProgress(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        public Notification build() {
            builder.setStyle(style == null ? null : style.toPlatformStyle());
            return builder.build();
        }
    }

    /** A style that adds nothing; subclasses give the platform style they stand for. */
    public static class Style {
        Notification.Style toPlatformStyle() {
            return null;
        }
    }

    public static class BigPictureStyle extends Style {
        private Bitmap picture;
        private CharSequence summaryText;

        public BigPictureStyle() {
        }

        public BigPictureStyle bigPicture(Bitmap picture) {
            this.picture = picture;
            return this;
        }

        public BigPictureStyle setSummaryText(CharSequence summaryText) {
            this.summaryText = summaryText;
            return this;
        }

        @Override
        Notification.Style toPlatformStyle() {
            Notification.BigPictureStyle style = new Notification.BigPictureStyle().bigPicture(picture);
            return summaryText == null ? style : style.setSummaryText(summaryText);
        }
    }
}
