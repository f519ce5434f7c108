// Stand-in for android.support.v4.media.app.NotificationCompat (Android Support Library, media-compat),
// which no registry serves. Only MediaStyle, handed on to android.app.Notification.MediaStyle.
package android.support.v4.media.app;

import android.app.Notification;
import android.support.v4.media.session.MediaSessionCompat;

public class NotificationCompat
{
    public static class MediaStyle extends android.support.v4.app.NotificationCompat.Style
    {
        private MediaSessionCompat.Token token;
        private int[] compactActions;

        public MediaStyle setMediaSession(MediaSessionCompat.Token token)
        {
            this.token = token;
            return this;
        }

        public MediaStyle setShowActionsInCompactView(int... actions)
        {
            compactActions = actions;
            return this;
        }

        @Override
        public Notification.Style toFrameworkStyle()
        {
            Notification.MediaStyle style = new Notification.MediaStyle();
            if (token != null)
            {
                style.setMediaSession(token.getToken());
            }
            if (compactActions != null)
            {
                style.setShowActionsInCompactView(compactActions);
            }
            return style;
        }
    }
}
