// Stand-in for android.support.v4.media.session.MediaSessionCompat (Android Support Library), which no
// registry serves. Hands everything on to android.media.session.MediaSession.
package android.support.v4.media.session;

import android.content.Context;
import android.media.session.MediaSession;
import android.support.v4.media.MediaMetadataCompat;

/**
 * Passes each call straight to a framework MediaSession, as the library does on newer Android, but
 * with no fallback for releases that lack MediaSession.
 */
public class MediaSessionCompat
{
    public static final int FLAG_HANDLES_MEDIA_BUTTONS = 1;
    public static final int FLAG_HANDLES_TRANSPORT_CONTROLS = 2;

    private final MediaSession session;

    public MediaSessionCompat(Context context, String tag)
    {
        session = new MediaSession(context, tag);
    }

    @SuppressWarnings("deprecation")
    public void setFlags(int flags)
    {
        session.setFlags(flags);
    }

    public void setCallback(Callback callback)
    {
        session.setCallback(callback == null ? null : callback.callback);
    }

    public void setPlaybackState(PlaybackStateCompat state)
    {
        session.setPlaybackState(state == null ? null : state.getPlaybackState());
    }

    public void setMetadata(MediaMetadataCompat metadata)
    {
        session.setMetadata(metadata == null ? null : metadata.getMediaMetadata());
    }

    public void setActive(boolean active)
    {
        session.setActive(active);
    }

    public Token getSessionToken()
    {
        return new Token(session.getSessionToken());
    }

    public void release()
    {
        session.release();
    }

    public static final class Token
    {
        private final MediaSession.Token token;

        Token(MediaSession.Token token)
        {
            this.token = token;
        }

        public MediaSession.Token getToken()
        {
            return token;
        }
    }

    //transport controls sent to the session (media buttons included) arrive here:
    public abstract static class Callback
    {
        /**
         * Only these six are forwarded, while the library's Callback also passes on others such as
         * onFastForward, onRewind and onCustomAction, which here reach the framework's empty
         * defaults.
         */
        final MediaSession.Callback callback = new MediaSession.Callback()
        {
            @Override
            public void onPlay()
            {
                Callback.this.onPlay();
            }

            @Override
            public void onPause()
            {
                Callback.this.onPause();
            }

            @Override
            public void onSkipToNext()
            {
                Callback.this.onSkipToNext();
            }

            @Override
            public void onSkipToPrevious()
            {
                Callback.this.onSkipToPrevious();
            }

            @Override
            public void onStop()
            {
                Callback.this.onStop();
            }

            @Override
            public void onSeekTo(long pos)
            {
                Callback.this.onSeekTo(pos);
            }
        };

        public void onPlay()
        {
        }

        public void onPause()
        {
        }

        public void onSkipToNext()
        {
        }

        public void onSkipToPrevious()
        {
        }

        public void onStop()
        {
        }

        public void onSeekTo(long pos)
        {
        }
    }
}
