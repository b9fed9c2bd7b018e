// Stand-in for Android's DownloadManager system service, which Robolectric does not run: a
// Robolectric shadow built on its ShadowDownloadManager. It keeps the queued requests and answers
// the app's queries from each request's own state (ShadowRequest's status, total size and bytes so
// far), which a test or the start sets as the network and Android would; it downloads nothing.
package shadows;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;

import java.io.File;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {

    private static final String[] COLUMNS = {
        DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI, DownloadManager.COLUMN_LOCAL_URI,
        DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON,
        DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
    };

    /** A new request waits for the network, as on a device. */
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        ShadowRequest shadowRequest = Shadow.extract(request);
        shadowRequest.setStatus(DownloadManager.STATUS_PENDING);
        synchronized (requests()) {
            return super.enqueue(request);
        }
    }

    /** The requests matching the query's ids and status flags, one row each. */
    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        Integer statusFlags = ReflectionHelpers.getField(query, "mStatusFlags");
        Map<Long, DownloadManager.Request> requests = requests();
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        synchronized (requests) {
            for (Map.Entry<Long, DownloadManager.Request> entry : requests.entrySet()) {
                ShadowRequest request = Shadow.extract(entry.getValue());
                if (ids != null && !contains(ids, entry.getKey())) continue;
                if (statusFlags != null && (request.getStatus() & statusFlags) == 0) continue;
                cursor.addRow(new Object[] {
                    entry.getKey(), request.getUri().toString(), String.valueOf(request.getDestination()),
                    request.getStatus(), 0, request.getTotalSize(), request.getBytesSoFar()
                });
            }
        }
        return cursor;
    }

    /** The polling threads query while the main thread enqueues. */
    private static Map<Long, DownloadManager.Request> requests() {
        return ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "requestMap");
    }

    private static boolean contains(long[] ids, long id) {
        for (long each : ids) {
            if (each == id) return true;
        }
        return false;
    }

    @Resetter
    public static void reset() {
        ShadowDownloadManager.reset();
    }

    /** Saves under external storage as Android does for an app that targets SDK 28. */
    @Implements(DownloadManager.Request.class)
    public static class HostRequest extends ShadowRequest {
        @RealObject private DownloadManager.Request realRequest;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // As Android builds it: the type is a path under external storage, even with a leading '/'.
            File directory = new File(Environment.getExternalStorageDirectory(), dirType);
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IllegalStateException("Unable to create directory: " + directory);
            }
            setDestinationFromBase(directory, subPath);
            return realRequest;
        }
    }
}
