// Stand-in for android.support.v4.media.MediaMetadataCompat (Android Support Library), which no registry
// serves. Wraps android.media.MediaMetadata; the keys are the framework's.
package android.support.v4.media;

import android.graphics.Bitmap;
import android.media.MediaMetadata;

public final class MediaMetadataCompat
{
    public static final String METADATA_KEY_TITLE = MediaMetadata.METADATA_KEY_TITLE;
    public static final String METADATA_KEY_ARTIST = MediaMetadata.METADATA_KEY_ARTIST;
    public static final String METADATA_KEY_ALBUM = MediaMetadata.METADATA_KEY_ALBUM;
    public static final String METADATA_KEY_DURATION = MediaMetadata.METADATA_KEY_DURATION;
    public static final String METADATA_KEY_ALBUM_ART = MediaMetadata.METADATA_KEY_ALBUM_ART;
    public static final String METADATA_KEY_DISPLAY_TITLE = MediaMetadata.METADATA_KEY_DISPLAY_TITLE;
    public static final String METADATA_KEY_DISPLAY_SUBTITLE = MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE;
    public static final String METADATA_KEY_DISPLAY_ICON_URI = MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI;

    private final MediaMetadata metadata;

    private MediaMetadataCompat(MediaMetadata metadata)
    {
        this.metadata = metadata;
    }

    /**
     * Returns the framework MediaMetadata that build() wrapped. The support library declares
     * getMediaMetadata to return Object, so code written against it must cast the result.
     */
    public MediaMetadata getMediaMetadata()
    {
        return metadata;
    }

    public static final class Builder
    {
        private final MediaMetadata.Builder builder = new MediaMetadata.Builder();

        public Builder putString(String key, String value)
        {
            builder.putString(key, value);
            return this;
        }

        public Builder putLong(String key, long value)
        {
            builder.putLong(key, value);
            return this;
        }

        public Builder putBitmap(String key, Bitmap value)
        {
            builder.putBitmap(key, value);
            return this;
        }

        public MediaMetadataCompat build()
        {
            return new MediaMetadataCompat(builder.build());
        }
    }
}
