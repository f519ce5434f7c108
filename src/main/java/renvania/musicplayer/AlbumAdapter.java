/*
 * Binds a list of Album objects to ListView rows, reusing inflated rows through a ViewHolder
 * stored as each view's tag. For each row, getView fills the text and id fields at once and tints
 * the row when the host activity is one of the multi-select album screens. It then starts a
 * background thread that decodes the album's artwork and posts the result back through a Handler.
 * The posted update compares the holder's albumId first, so a row recycled for another album in
 * the meantime is left alone.
 */
package renvania.musicplayer;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

import renvania.musicplayer.model.Album;
import renvania.musicplayer.model.ViewHolder;
import renvania.musicplayer.task.AlbumArtTask;
import renvania.musicplayer.task.AlbumArtUpdater;

/**
 * Adapter that shows albums.
 */
public class AlbumAdapter extends BaseAdapter {
    Context context;
    /**
     * getView creates a new Handler on its calling thread each time; the artwork thread reads this
     * field only when it posts its update.
     */
    Handler handler;
    Random random;
    LayoutInflater inflater;
    /**
     * getView and getItemId read this list directly, while getCount treats a null list as zero
     * rows.
     */
    ArrayList<Album> albums;

    public AlbumAdapter(Context context, ArrayList<Album> albums) {
        this.albums = albums;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.random = new Random();
    }

    @Override
    public int getCount() {
        return albums == null ? 0 : albums.size();
    }

    @Override
    public Object getItem(int index) {
        return null;
    }

    @Override
    public long getItemId(int index) {
        // The row id is the album id, or -1 for an index outside the list.
        if (index >= 0 && index < albums.size())
            return albums.get(index).getAlbumId();
        else
            return -1;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder row;
        // Only a fresh row inflates the layout and looks up its child views; a recycled row gets
        // its holder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_album, null);
            row = new ViewHolder();
            row.titleText = (TextView) convertView.findViewById(R.id.txt1);
            row.artistText = (TextView) convertView.findViewById(R.id.txt2);
            row.detailLayout = (LinearLayout) convertView.findViewById(R.id.txt_container);
            row.artwork = (ImageView) convertView.findViewById(R.id.img1);
            row.actionLayout = (LinearLayout) convertView.findViewById(R.id.selector);
            row.menuButton = (ImageView) convertView.findViewById(R.id.menu_button);
            convertView.setTag(row);
        } else {
            row = (ViewHolder) convertView.getTag();
        }

        Album item = albums.get(index);
        try {
            row.titleText.setText(item.getName());
            row.artistText.setText(item.getArtist());
            // Both songId and albumId carry the album id, and the artwork update later compares
            // against albumId.
            row.songId = item.getAlbumId();
            row.albumId = item.getAlbumId();
            row.title = item.getName();
            row.artist = item.getArtist();
            // Hide the menu button
            if (context.getClass().getSimpleName().startsWith("ActivityMultiSelect")) row.menuButton.setVisibility(View.GONE);
            // Multi select
            if (context instanceof ActivityMultiSelectAlbums) {
                // On the album screens the activity is asked whether the name and artist pair is
                // selected, choosing multiSelectedColor2 or multiUnselectedColor for the action
                // layout.
                row.actionLayout.setBackgroundResource(((ActivityMultiSelectAlbums) context).isSelected(item.getName(), item.getArtist()) ? R.color.multiSelectedColor2 : R.color.multiUnselectedColor);
            } else if (context instanceof ActivityMultiSelectSearchAlbums) {
                row.actionLayout.setBackgroundResource(((ActivityMultiSelectSearchAlbums) context).isAlbumSelected(item.getName(), item.getArtist()) ? R.color.multiSelectedColor2 : R.color.multiUnselectedColor);
            } else if (context instanceof ActivityMultiSelectArtistAlbums) {
                row.actionLayout.setBackgroundResource(((ActivityMultiSelectArtistAlbums) context).isAlbumSelected(item.getName(), item.getArtist()) ? R.color.multiSelectedColor2 : R.color.multiUnselectedColor);
            } else if (context instanceof ActivityMultiSelectGenreAlbums) {
                row.actionLayout.setBackgroundResource(((ActivityMultiSelectGenreAlbums) context).isAlbumSelected(item.getName(), item.getArtist()) ? R.color.multiSelectedColor2 : R.color.multiUnselectedColor);
            }
        } catch (Exception ex) {
        }
        try {
            // The Handler is bound to the thread running getView, so updates posted from the
            // artwork thread run back on that thread, where the views are touched.
            handler = new Handler();
            Thread t = new AlbumArtTask(context, item.getAlbumId(), "", row.artwork, row.detailLayout) {
                @Override
                public void run() {
                    try {
                        // The content URI is albumArtUri with albumId appended; any failure while
                        // opening or decoding leaves bitmap null.
                        imageUri = ContentUris.withAppendedId(albumArtUri, albumId);
                        stream = resolver.openInputStream(imageUri);
                        bitmap = BitmapFactory.decodeStream(stream, null, null);
                        stream.close();
                    } catch (Exception ex) {
                        bitmap = null;
                    }
                    // computeVibrantColor is called even when bitmap is null, and its result goes
                    // to the updater, whose color is then applied to the container.
                    size = computeVibrantColor(bitmap);
                    AlbumAdapter.this.handler.post(new AlbumArtUpdater(bitmap, albumId, albumName, size, imageView, container) {
                        @Override
                        public void run() {
                            // This runs on the Handler's thread. For example, the row shows album
                            // 5 and the thread starts, then the row is recycled to album 9, so
                            // row.albumId becomes 9; the late result for 5 fails the check below
                            // and is dropped.
                            try {
                                // Only apply if the row still shows the same album
                                if (albumId == row.albumId) {
                                    if (bitmap != null) {
                                        imageView.setImageBitmap(bitmap);
                                    } else {
                                        // With no bitmap, the albumart_2 drawable replaces
                                        // whatever image the recycled row showed before.
                                        imageView.setImageDrawable(AlbumAdapter.this.context.getResources().getDrawable(R.drawable.albumart_2));
                                    }
                                    container.setBackgroundColor(color);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    });
                }
            };
            // Each bound row gets its own thread, and getView returns the view without waiting for
            // the artwork.
            t.start();
        } catch (Exception ex) {
        }
        return convertView;
    }
}
