// Stand-in for Matisse: picks media through the system picker (Intent.ACTION_GET_CONTENT) and
// reads the picked Uris, or their file paths, back from the result Intent.
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class Matisse {

    private static Context context;
    /** The limit of the last pick asked for: the result hands back at most that many. */
    static int maxSelectable = Integer.MAX_VALUE;

    private Matisse() {
    }

    public static SelectionCreator from(Activity activity) {
        context = activity.getApplicationContext();
        return new SelectionCreator(activity, null);
    }

    public static SelectionCreator from(Fragment fragment) {
        context = fragment.requireContext().getApplicationContext();
        return new SelectionCreator(null, fragment);
    }

    public static List<Uri> obtainResult(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) return uris;
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount() && i < maxSelectable; i++) uris.add(clip.getItemAt(i).getUri());
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    /** A content Uri gives the path the media store has for it, or else a copy in the cache. */
    public static List<String> obtainPathResult(Intent data) {
        List<String> paths = new ArrayList<>();
        for (Uri uri : obtainResult(data)) {
            String path = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ? contentPath(uri) : uri.getPath();
            if (path != null) paths.add(path);
        }
        return paths;
    }

    private static String contentPath(Uri uri) {
        // Matisse reads paths from the result's extras and needs no context. Here a content Uri
        // yields no path unless from() ran earlier in this process.
        if (context == null) return null;
        ContentResolver resolver = context.getContentResolver();
        String name = "picked";
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (dataColumn >= 0 && cursor.getString(dataColumn) != null
                        && new File(cursor.getString(dataColumn)).canRead()) {
                    return cursor.getString(dataColumn);
                }
                int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (nameColumn >= 0 && cursor.getString(nameColumn) != null) name = cursor.getString(nameColumn);
            }
        }
        // Matisse hands back the media files' own paths. This may instead be a fresh copy in the
        // cache on every call, and nothing here deletes those copies.
        File copy = new File(context.getCacheDir(), System.currentTimeMillis() + "_" + new File(name).getName());
        try (InputStream in = resolver.openInputStream(uri); OutputStream out = new FileOutputStream(copy)) {
            if (in == null) return null;
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return copy.getPath();
        } catch (IOException e) {
            return null;
        }
    }
}
