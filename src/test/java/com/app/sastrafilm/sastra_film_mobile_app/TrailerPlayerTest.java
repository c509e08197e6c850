/*
 * Drives the trailer player view through its method and event channels. The first test covers
 * initialize with a url map, the buffering and initialized events, play and pause, seeking,
 * completion and dispose. The second test covers the answers to an unknown method and to an
 * argument of the wrong type. Both tests use view id 7, which matches the channel names.
 */
package com.app.sastrafilm.sastra_film_mobile_app;

import static com.app.sastrafilm.sastra_film_mobile_app.Dart.ofType;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrailerPlayerTest {
    static final String METHODS = "SastraTrailerPlayer_MethodChannel_7";

    @Test
    public void playsATrailer() throws Exception {
        try (TestStream stream = new TestStream()) {
            Dart dart = new Dart(null);
            PlayerView view = VideoPlayerTest.playerView(dart, "SastraTrailerPlayer");
            List<Object> events = dart.listen("SastraTrailerPlayer_EventChannel_7");

            // The map is wrapped in a HashMap, the map type Flutter's codec delivers.
            assertEquals(true, dart.call(METHODS, "initialize", new HashMap<>(Collections.singletonMap("url", stream.url()))).value);
            Map<String, Object> initialized = dart.<Map<String, Object>>await(events, "initialized", 5000).get(0);
            assertFalse(ofType(events, "buffering").isEmpty());
            assertEquals(2000, initialized.get("duration"));
            // The aspect ratio is 64/36, which matches the 64 by 36 format of the Device decoder.
            assertEquals(64.0 / 36.0, (Double) initialized.get("aspectRatio"), 1e-9);

            dart.call(METHODS, "play", 0);
            // After 1200 ms of playing, the last playing event must be further on than the first
            // one.
            dart.device.run(1200);
            dart.call(METHODS, "pause", null);
            dart.device.run(100);
            List<Map<String, Object>> playing = ofType(events, "playing");
            assertEquals(true, playing.get(0).get("isPlaying"));
            assertEquals(false, playing.get(playing.size() - 1).get("isPlaying"));
            assertTrue((Integer) playing.get(playing.size() - 1).get("currentPosition")
                    > (Integer) playing.get(0).get("currentPosition"));

            dart.call(METHODS, "seekTo", 300.0);
            dart.device.run(100);
            // seekTo takes the position in milliseconds as a double: 300.0 lands at 300.
            assertEquals(300, view.getPlayer().getCurrentPosition());
            dart.call(METHODS, "play", 0);
            assertEquals(1, dart.await(events, "completed", 5000).size());

            // The player is kept before dispose so its state can be read after the view has let it
            // go.
            Player player = view.getPlayer();
            dart.call(METHODS, "dispose", null);
            dart.device.run(100);
            assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        }
    }

    @Test
    public void answersUnknownMethodsAndWrongArguments() {
        Dart dart = new Dart(null);
        dart.view("SastraTrailerPlayer", 7);

        assertEquals("notImplemented", dart.call(METHODS, "setSubtitle", "en").kind);
        // A bare URL string instead of a map gives an error.
        assertEquals("error", dart.call(METHODS, "initialize", "http://127.0.0.1/master.m3u8").kind);
    }
}
