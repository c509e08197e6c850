/*
 * Writes two downloads into the download index before the app is launched, one completed and one
 * queued. It then checks that initialize reports both and that only the queued one completes.
 */
package com.app.sastrafilm.sastra_film_mobile_app;

import static com.app.sastrafilm.sastra_film_mobile_app.DownloadTest.EVENTS;
import static com.app.sastrafilm.sastra_film_mobile_app.DownloadTest.METHODS;
import static com.app.sastrafilm.sastra_film_mobile_app.Dart.ofType;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.database.ExoDatabaseProvider;
import com.google.android.exoplayer2.offline.DefaultDownloadIndex;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RestoreDownloadsTest {
    @Test
    public void initializeRestoresTheDownloadsOfTheLastRun() throws Exception {
        try (TestStream stream = new TestStream()) {
            // What the last run left in the download index: one download done, one still queued.
            ExoDatabaseProvider database = new ExoDatabaseProvider(RuntimeEnvironment.getApplication());
            DefaultDownloadIndex index = new DefaultDownloadIndex(database);
            index.putDownload(download("5", Download.STATE_COMPLETED, stream.url(5)));
            index.putDownload(download("6", Download.STATE_QUEUED, stream.url(6)));
            // The database is closed before the app is launched, so the app opens it afresh.
            database.close();

            Dart dart = new Dart(null);
            List<Object> events = dart.listen(EVENTS);
            dart.call(METHODS, "initialize", null);
            // The first list sent after initialize must already hold both downloads.
            List<List<Map<String, Object>>> lists = dart.await(events, "onDownloadChanged", 5000);
            assertEquals(2, lists.get(0).size());

            Map<String, Object> completed = dart.<Map<String, Object>>await(events, "onDownloadCompleted", 5000).get(0);
            assertEquals("6", completed.get("id"));
            // The download that was already completed must send no onDownloadCompleted of its own,
            // so exactly one such event comes.
            assertEquals(1, ofType(events, "onDownloadCompleted").size());
        }
    }

    private static Download download(String id, int state, String url) {
        DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse(url)).setMimeType(MimeTypes.APPLICATION_M3U8).build();
        // The arguments are start and update times of 0, an unknown content length, and no stop or
        // failure reason.
        return new Download(request, state, 0, 0, C.LENGTH_UNSET, Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE);
    }
}
