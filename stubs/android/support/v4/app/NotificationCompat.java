// Stand-in for android.support.v4.app.NotificationCompat (Android Support Library), which no registry
// serves. Its Builder hands each setting on to android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.widget.RemoteViews;

public class NotificationCompat
{
    public static final int PRIORITY_DEFAULT = 0;
    public static final int VISIBILITY_PUBLIC = 1;

    //a notification style; gives the framework style that does the same:
    public abstract static class Style
    {
        public abstract Notification.Style toFrameworkStyle();
    }

    public static class Builder
    {
        private final Context context;
        private final Notification.Builder builder;

        @SuppressWarnings("deprecation")
        public Builder(Context context)
        {
            this.context = context;
            builder = new Notification.Builder(context);
        }

        public Builder setShowWhen(boolean show)
        {
            builder.setShowWhen(show);
            return this;
        }

        public Builder setStyle(Style style)
        {
            builder.setStyle(style == null ? null : style.toFrameworkStyle());
            return this;
        }

        public Builder setColor(int argb)
        {
            builder.setColor(argb);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon)
        {
            builder.setLargeIcon(icon);
            return this;
        }

        public Builder setSmallIcon(int icon)
        {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent)
        {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setOngoing(boolean ongoing)
        {
            builder.setOngoing(ongoing);
            return this;
        }

        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority)
        {
            builder.setPriority(priority);
            return this;
        }

        public Builder setContentTitle(CharSequence title)
        {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text)
        {
            builder.setContentText(text);
            return this;
        }

        /**
         * Calls the framework setter directly, which exists only from API 26; the Support Library
         * builder applies the channel only where the platform has it.
         */
        public Builder setChannelId(String channelId)
        {
            builder.setChannelId(channelId);
            return this;
        }

        public Builder setVisibility(int visibility)
        {
            builder.setVisibility(visibility);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel)
        {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContent(RemoteViews views)
        {
            builder.setCustomContentView(views);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent)
        {
            // Icon.createWithResource needs API 23, while the Support Library builder also adds
            // actions on older platforms.
            builder.addAction(new Notification.Action.Builder(Icon.createWithResource(context, icon), title, intent).build());
            return this;
        }

        public Notification build()
        {
            return builder.build();
        }
    }
}
