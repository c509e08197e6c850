/*
 * Downloads episode 3, stops the server, and then plays the episode offline in video player view
 * 7. The player must report a 2000 ms duration and reach completed with the server gone, so it has
 * to read what was downloaded.
 */
package com.app.sastrafilm.sastra_film_mobile_app;

import static com.app.sastrafilm.sastra_film_mobile_app.DownloadTest.EVENTS;
import static com.app.sastrafilm.sastra_film_mobile_app.DownloadTest.METHODS;
import static com.app.sastrafilm.sastra_film_mobile_app.DownloadTest.episode;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflinePlaybackTest {
    @Test
    public void playsADownloadedEpisodeWithTheServerGone() throws Exception {
        Dart dart = new Dart(null);
        List<Object> downloads = dart.listen(EVENTS);
        dart.call(METHODS, "initialize", null);
        // The try block closes the server before the player view is built.
        try (TestStream stream = new TestStream()) {
            dart.await(dart.call(METHODS, "start", episode(stream.url(3), 3)), 5000);
            dart.await(downloads, "onDownloadCompleted", 5000);
        }

        dart.view("SastraVideoPlayer", 7);
        List<Object> events = dart.listen("SastraVideoPlayer_EventChannel_7");
        // The URL is empty and offline is true, so the player has only episode id 3 to go on.
        assertEquals(true, dart.call(VideoPlayerTest.METHODS, "initialize", VideoPlayerTest.episode(3, "", true)).value);
        Map<String, Object> initialized = dart.<Map<String, Object>>await(events, "initialized", 5000).get(0);
        assertEquals(2000, initialized.get("duration"));
        dart.call(VideoPlayerTest.METHODS, "play", 0);
        assertEquals(1, dart.await(events, "completed", 5000).size());
    }
}
