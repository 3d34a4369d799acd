package com.galvitia.c2c.api;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a Uri returned by a picker into a local file path.
 *
 * file:// gives its path. Documents-provider Uris (external storage, downloads, media) and plain
 * content:// Uris are resolved through the MediaStore "_data" column where the provider still has
 * one. When no readable file is found that way, the content is copied into the app's cache folder
 * under its display name and that copy's path is returned. The result is never null: "" means the
 * Uri could not be read (the callers pass it to new File(...) and then test exists()).
 */
public class GetPath
{
    private static final String COLUMN_DATA = "_data";

    public static String getPath(final Context context, final Uri uri)
    {
        if (context == null || uri == null)
        {
            return "";
        }

        String path = null;

        try
        {
            path = resolvePath(context, uri);
        }
        catch (Exception e)
        {
            path = null;
        }

        if (path != null && path.length() > 0 && new File(path).canRead())
        {
            return path;
        }

        if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme()))
        {
            String copyPath = copyToCache(context, uri);

            if (copyPath != null)
            {
                return copyPath;
            }
        }

        return path == null ? "" : path;
    }

    private static String resolvePath(final Context context, final Uri uri)
    {
        String scheme = uri.getScheme();

        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme))
        {
            return uri.getPath();
        }

        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme))
        {
            return null;
        }

        if (DocumentsContract.isDocumentUri(context, uri))
        {
            String docId = DocumentsContract.getDocumentId(uri);

            if (isExternalStorageDocument(uri))
            {
                // docId is "primary:folder/name"; only the primary volume has a known root
                String[] split = docId.split(":", 2);

                if (split.length == 2 && "primary".equalsIgnoreCase(split[0]))
                {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }

                return null;
            }
            else if (isDownloadsDocument(uri))
            {
                if (docId.startsWith("raw:"))
                {
                    return docId.substring(4);
                }

                try
                {
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return getDataColumn(context, contentUri, null, null);
                }
                catch (NumberFormatException e)
                {
                    return null;
                }
            }
            else if (isMediaDocument(uri))
            {
                // docId is "image:123", "video:123" or "audio:123"
                String[] split = docId.split(":", 2);

                if (split.length != 2)
                {
                    return null;
                }

                Uri contentUri = null;

                if ("image".equals(split[0]))
                {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("video".equals(split[0]))
                {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if ("audio".equals(split[0]))
                {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                else
                {
                    contentUri = MediaStore.Files.getContentUri("external");
                }

                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }

            return getDataColumn(context, uri, null, null);
        }

        if (isGooglePhotosUri(uri))
        {
            return uri.getLastPathSegment();
        }

        return getDataColumn(context, uri, null, null);
    }

    // Reads the "_data" column of the first row, or null when the provider has no such column
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs)
    {
        Cursor cursor = null;

        try
        {
            cursor = context.getContentResolver().query(uri, new String[]{COLUMN_DATA}, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst())
            {
                int index = cursor.getColumnIndex(COLUMN_DATA);

                if (index >= 0)
                {
                    return cursor.getString(index);
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return null;
    }

    // Copies the content into the cache folder and returns the copy's path, or null on failure
    private static String copyToCache(Context context, Uri uri)
    {
        InputStream in = null;
        OutputStream out = null;
        File outFile = null;

        try
        {
            in = context.getContentResolver().openInputStream(uri);

            if (in == null)
            {
                return null;
            }

            outFile = new File(context.getCacheDir(), getDisplayName(context, uri));
            out = new FileOutputStream(outFile);

            byte[] buf = new byte[4096];
            int len;

            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }

            return outFile.getAbsolutePath();
        }
        catch (Exception e)
        {
            if (outFile != null)
            {
                outFile.delete();
            }

            return null;
        }
        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }

                if (out != null)
                {
                    out.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    // Display name without folder parts, so the copy stays inside the cache folder
    private static String getDisplayName(Context context, Uri uri)
    {
        String name = null;
        Cursor cursor = null;

        try
        {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);

            if (cursor != null && cursor.moveToFirst())
            {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

                if (index >= 0)
                {
                    name = cursor.getString(index);
                }
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        if (name == null)
        {
            name = uri.getLastPathSegment();
        }

        if (name != null)
        {
            name = new File(name).getName();
        }

        if (name == null || name.length() <= 0 || name.equals(".") || name.equals(".."))
        {
            name = "upload_" + System.currentTimeMillis();
        }

        return name;
    }

    private static boolean isExternalStorageDocument(Uri uri)
    {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private static boolean isDownloadsDocument(Uri uri)
    {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private static boolean isMediaDocument(Uri uri)
    {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    private static boolean isGooglePhotosUri(Uri uri)
    {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }
}
