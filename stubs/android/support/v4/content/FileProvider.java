// Stand-in for android.support.v4.content.FileProvider (Android Support Library), which no registry serves.
// getUriForFile gives content://<authority><absolute path of the file>; the provider serves that file
// (openFile, query of OpenableColumns, getType) and deletes it (delete).
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider
{
    public static Uri getUriForFile(Context context, String authority, File file)
    {
        String path;
        try
        {
            path = file.getCanonicalPath();
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file);
        }
        // Puts the whole canonical path in the URI and accepts any file; the Support Library
        // FileProvider maps the file to a name from its configured paths and throws
        // IllegalArgumentException for a file outside them.
        return new Uri.Builder().scheme("content").authority(authority).encodedPath(Uri.encode(path, "/")).build();
    }

    private static File fileFor(Uri uri)
    {
        return new File(uri.getPath());
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        File file = fileFor(uri);
        if (projection == null)
        {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        // Requested columns other than the two are kept with null values here; the library drops
        // them from the cursor.
        Object[] row = new Object[projection.length];
        for (int i = 0; i < projection.length; i++)
        {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
            {
                row[i] = file.getName();
            }
            else if (OpenableColumns.SIZE.equals(projection[i]))
            {
                row[i] = file.length();
            }
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        String name = fileFor(uri).getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0)
        {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            if (mime != null)
            {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return fileFor(uri).delete() ? 1 : 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        throw new UnsupportedOperationException("No external updates");
    }
}
