/*
 * Checks the download plugin end to end against a local HLS server. An episode is started and
 * followed to completion through event-channel events. The test then checks the notification and
 * the reported folder size against the files on disk, starts the same episode again, and finally
 * starts one whose playlist does not resolve. The event list is opened before initialize so no
 * early event is missed.
 */
package com.app.sastrafilm.sastra_film_mobile_app;

import static com.app.sastrafilm.sastra_film_mobile_app.Dart.ofType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.app.sastrafilm.sastra_film_mobile_app.plugins.sastra_video_download_manager.DownloadManagerHolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    static final String METHODS = "SastraVideoDownloadManager_MethodChannel";
    static final String EVENTS = "SastraVideoDownloadManager_EventChannel";

    /**
     * The id goes in as an int, but the events report it as a string, as the "4" check below
     * shows.
     */
    static Map<String, Object> episode(String url, int id) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("episodeUrl", url);
        arguments.put("episodeId", id);
        return arguments;
    }

    /** The last list that an onDownloadChanged event sent, as "id:state" entries. */
    static String lastList(List<Object> events) {
        // The last onDownloadChanged event decides the result, and there must be one, or get(-1)
        // throws. For example, [{id=1, state=3}, {id=2, state=3}] gives "1:3 2:3", and an empty
        // list gives "".
        List<List<Map<String, Object>>> lists = ofType(events, "onDownloadChanged");
        StringBuilder list = new StringBuilder();
        for (Map<String, Object> download : lists.get(lists.size() - 1)) {
            list.append(download.get("id")).append(':').append(download.get("state")).append(' ');
        }
        return list.toString().trim();
    }

    @Test
    public void downloadsAnEpisodeUnderItsNotification() throws Exception {
        try (TestStream stream = new TestStream()) {
            Dart dart = new Dart(null);
            List<Object> events = dart.listen(EVENTS);
            // initialize answers before call returns, so its value is read without waiting.
            assertEquals(true, dart.call(METHODS, "initialize", null).value);

            assertEquals(true, dart.await(dart.call(METHODS, "start", episode(stream.url(), 4)), 5000));
            Map<String, Object> completed = dart.<Map<String, Object>>await(events, "onDownloadCompleted", 5000).get(0);
            assertEquals("4", completed.get("id"));
            assertEquals(100.0, completed.get("percentDownloaded"));
            assertEquals("4:3", lastList(events));
            // Some list during the run must show state 2, so the download was seen in progress and
            // not only once done.
            assertTrue(Dart.<List<Object>>ofType(events, "onDownloadChanged").stream().anyMatch(list -> list.toString().contains("state=2")));

            NotificationManager notifications = (NotificationManager) dart.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = shadowOf(notifications).getAllNotifications().get(0);
            assertEquals(R.drawable.ic_stat_name, notification.getSmallIcon().getResId());

            // The size comes as a double. It must equal the summed length of the regular files
            // under the download directory exactly, with a delta of 0.
            double size = (Double) dart.call(METHODS, "getDownloadsFolderSize", null).value;
            try (Stream<Path> files = Files.walk(DownloadManagerHolder.Companion.getDownloadDirectory(dart.activity).toPath())) {
                assertEquals(files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum(), size, 0);
            }
            assertNotEquals(0.0, size);

            // Starting the same id again still answers true. After 300 ms the list still holds one
            // entry in state 3, so no second download was added.
            assertEquals(true, dart.await(dart.call(METHODS, "start", episode(stream.url(), 4)), 5000));
            dart.device.run(300);
            assertEquals("4:3", lastList(events));

            // The URL points at missing.m3u8 instead of master.m3u8. The answer must be an error,
            // and it is given up to 15 s to come.
            Dart.Answer missing = dart.call(METHODS, "start", episode(stream.url().replace("master", "missing"), 5));
            dart.await(missing, 15000);
            assertEquals("error", missing.kind);
        }
    }
}
