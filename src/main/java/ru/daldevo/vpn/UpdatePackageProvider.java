package ru.daldevo.vpn;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/** Hands verified update packages to the Android installer, read-only. */
public final class UpdatePackageProvider extends ContentProvider {
    /**
     * The authority is put into every URI that uriFor builds. A URI only reaches this provider
     * when the authority matches the one the provider is registered under.
     */
    private static final String AUTHORITY = "ru.daldevo.vpn.updates";

    static File directory(Context context) {
        // Both openFile and the code that writes packages resolve names against this same folder
        // in the cache directory.
        return new File(context.getCacheDir(), "updates");
    }

    static Uri uriFor(File file) {
        // Only the file's name goes into the URI, never its folder. openFile always looks that
        // name up inside directory().
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .appendPath(file.getName()).build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final List<String> path = uri.getPathSegments();
        // Anything other than mode "r", more than one path segment, or a name that
        // UpdatePolicy.safeCachedName refuses is reported as FileNotFoundException, the same way a
        // missing file is reported.
        if (!"r".equals(mode) || path.size() != 1 || !UpdatePolicy.safeCachedName(path.get(0))) {
            throw new FileNotFoundException("Файл обновления недоступен");
        }
        // The descriptor is opened read-only. If the file is absent, ParcelFileDescriptor.open
        // throws FileNotFoundException itself.
        return ParcelFileDescriptor.open(new File(directory(getContext()), path.get(0)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The package-archive MIME type is returned only for names that pass the same check as
        // openFile. Any other name gets null, meaning the type is unknown.
        return UpdatePolicy.safeCachedName(uri.getLastPathSegment())
                ? "application/vnd.android.package-archive" : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // There is no table to query, so callers get a null cursor rather than an exception.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
