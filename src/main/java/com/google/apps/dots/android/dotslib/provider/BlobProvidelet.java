/*
 * Serves blob requests from a BlobStore. A BLOB_IDS match returns a one-column cursor of blob ids,
 * and a BLOB match opens an asset file descriptor for one blob. Both read their arguments from the
 * last segments of the uri path and turn the directory segment into a BlobType by matching each
 * type's dir name. Any other match, or an unknown dir name, throws IllegalArgumentException.
 */
package com.google.apps.dots.android.dotslib.provider;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.res.AssetFileDescriptor;
import android.database.CrossProcessCursorWrapper;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;

import java.io.FileNotFoundException;
import java.util.List;

public class BlobProvidelet extends AbstractProvidelet {

    /**
     * The last three segments are the dir name, the app id and the blob id, in that order.
     */
    public static final String PATH_BLOB = "blob/*/*/*";
    /**
     * The last two segments are the dir name and the app id.
     */
    public static final String PATH_BLOB_IDS = "blob_ids/*/*";
    private final BlobStore blobStore;

    public BlobProvidelet(BlobStore blobStore) {
        this.blobStore = blobStore;
    }

    @Override
    public Cursor query(int match, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (match) {
            // Only BLOB_IDS is served here. Any other match throws.
            case DotsContract.BLOB_IDS:
                return queryBlobIds(uri.getPathSegments());
            default:
                throw new IllegalArgumentException("Unsupported uri: " + uri);
        }
    }

    @Override
    public AssetFileDescriptor openAssetFile(int match, Uri uri, String mode, ContentProvider contentProvider)
            throws FileNotFoundException {

        switch (match) {
            // Only BLOB opens a file. Any other match throws.
            case DotsContract.BLOB:
                return openBlob(uri.getPathSegments());
            default:
                throw new IllegalArgumentException("Unsupported uri: " + uri);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private Cursor queryBlobIds(List<String> paths) {
        // Indexing from the end ignores any leading segments: for path .../blob_ids/d/a, size
        // minus 2 gives "d" and size minus 1 gives "a".
        String dirName = paths.get(paths.size() - 2);
        String appId = paths.get(paths.size() - 1);
        List<String> values = blobStore.getBlobIds(appId, getBlobType(dirName));
        // The second argument only sizes the cursor's initial capacity to the number of ids.
        MatrixCursor c = new MatrixCursor(new String[] { "blobId" }, values.size());
        for (String value : values) {
            c.addRow(new Object[] { value });
        }
        // The matrix cursor is wrapped in a CrossProcessCursorWrapper before it is returned.
        return new CrossProcessCursorWrapper(c);
    }

    private AssetFileDescriptor openBlob(List<String> paths) throws FileNotFoundException {
        // Same tail-indexing as queryBlobIds, one segment deeper, because the blob id comes last.
        String dirName = paths.get(paths.size() - 3);
        String appId = paths.get(paths.size() - 2);
        String blobId = paths.get(paths.size() - 1);
        return blobStore.open(appId, blobId, getBlobType(dirName));
    }

    /**
     * Linear scan over every enum constant with an exact, case-sensitive equals on the dir name;
     * the first match wins.
     */
    private static BlobStore.BlobType getBlobType(String dirName) {
        for (BlobStore.BlobType type : BlobStore.BlobType.values()) {
            if (type.getDirName().equals(dirName)) {
                return type;
            }
        }
        throw new IllegalArgumentException(dirName + " not a valid BlobType dir name");
    }

}
