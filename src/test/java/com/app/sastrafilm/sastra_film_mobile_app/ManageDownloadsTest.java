/*
 * Takes one download through pause, resume and removal, checking each step by the last list the
 * event channel sent. It then checks the answers for an unknown id, an unknown method and an
 * argument of the wrong type. Every segment is served after 1000 ms, so the download is still
 * running when it is paused.
 */
package com.app.sastrafilm.sastra_film_mobile_app;

import static com.app.sastrafilm.sastra_film_mobile_app.DownloadTest.EVENTS;
import static com.app.sastrafilm.sastra_film_mobile_app.DownloadTest.METHODS;
import static com.app.sastrafilm.sastra_film_mobile_app.DownloadTest.episode;
import static com.app.sastrafilm.sastra_film_mobile_app.DownloadTest.lastList;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManageDownloadsTest {
    @Test
    public void pausesResumesAndRemovesDownloads() throws Exception {
        try (TestStream stream = new TestStream(1000)) {
            Dart dart = new Dart(null);
            List<Object> events = dart.listen(EVENTS);
            dart.call(METHODS, "initialize", null);
            dart.await(dart.call(METHODS, "start", episode(stream.url(), 1)), 5000);
            runUntil(dart, events, "1:2");

            assertEquals(true, dart.call(METHODS, "pause", 1).value);
            runUntil(dart, events, "1:1");
            // Episode 2 uses its own folder in the URL, so its URLs differ from episode 1's.
            dart.await(dart.call(METHODS, "start", episode(stream.url(2), 2)), 5000);
            assertEquals(true, dart.call(METHODS, "resume", 1).value);
            // After resume, both downloads must end in state 3.
            runUntil(dart, events, "1:3 2:3");
            assertEquals("1:3 2:3", lastList(events));

            assertEquals(true, dart.call(METHODS, "remove", 1).value);
            runUntil(dart, events, "2:3");
            assertEquals(true, dart.call(METHODS, "removeAll", null).value);
            // removeAll leaves an empty list, which lastList turns into "".
            runUntil(dart, events, "");

            // For an id with no download, pause answers false, while resume, remove and removeAll
            // still answer true.
            assertEquals(false, dart.call(METHODS, "pause", 9).value);
            assertEquals(true, dart.call(METHODS, "resume", 9).value);
            assertEquals(true, dart.call(METHODS, "remove", 9).value);
            assertEquals(true, dart.call(METHODS, "removeAll", null).value);
            assertEquals("notImplemented", dart.call(METHODS, "cancel", 1).kind);
            // The id is given as the string "1" instead of an int, and that gives an error.
            assertEquals("error", dart.call(METHODS, "pause", "1").kind);
        }
    }

    /** Runs the app until the last list sent is the one expected, for 10 s at most. */
    private static void runUntil(Dart dart, List<Object> events, String expected) {
        // Waits up to 10 s; the assert then reports the actual list if it never matched.
        dart.runUntil(() -> lastList(events).equals(expected), 10000);
        assertEquals(expected, lastList(events));
    }
}
