// Stand-in for android.support.v4.media.session.PlaybackStateCompat (Android Support Library), which no
// registry serves. Wraps android.media.session.PlaybackState; the states and actions are the framework's.
package android.support.v4.media.session;

import android.media.session.PlaybackState;

public final class PlaybackStateCompat
{
    public static final int STATE_PAUSED = PlaybackState.STATE_PAUSED;
    public static final int STATE_PLAYING = PlaybackState.STATE_PLAYING;

    private final PlaybackState state;

    private PlaybackStateCompat(PlaybackState state)
    {
        this.state = state;
    }

    /**
     * Gives the framework state made by build(), never null in this stub, unlike the support
     * class, which gives null below API 21.
     */
    public PlaybackState getPlaybackState()
    {
        return state;
    }

    public static final class Builder
    {
        private final PlaybackState.Builder builder = new PlaybackState.Builder();

        public Builder setActions(long actions)
        {
            builder.setActions(actions);
            return this;
        }

        public Builder setState(int state, long position, float playbackSpeed)
        {
            builder.setState(state, position, playbackSpeed);
            return this;
        }

        public PlaybackStateCompat build()
        {
            return new PlaybackStateCompat(builder.build());
        }
    }
}
