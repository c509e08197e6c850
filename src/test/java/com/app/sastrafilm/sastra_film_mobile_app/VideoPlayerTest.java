/*
 * Drives the episode player view through its method and event channels. streamsAnEpisode covers
 * initialize, buffering, play and pause, seeking, completion and dispose.
 * listsSelectsAndPlacesSubtitles checks the subtitle list, the chosen track and where a cue is
 * placed. The last test covers the answers to an unknown method and to a null URL. Every test
 * builds view 7 so that the channel names with the suffix 7 reach it.
 */
package com.app.sastrafilm.sastra_film_mobile_app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.ui.PlayerView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.app.sastrafilm.sastra_film_mobile_app.Dart.ofType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    static final String METHODS = "SastraVideoPlayer_MethodChannel_7";

    /**
     * episodeId is an Integer, so it may be null.
     */
    static Map<String, Object> episode(Integer id, String url, boolean offline) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("episodeId", id);
        arguments.put("episodeUrl", url);
        arguments.put("isOffline", offline);
        return arguments;
    }

    static PlayerView playerView(Dart dart, String type) {
        // Looks up the PlayerView inside the platform view's own layout.
        return dart.view(type, 7).getView().findViewById(R.id.sastra_video_player_playerview);
    }

    @Test
    public void streamsAnEpisode() throws Exception {
        try (TestStream stream = new TestStream()) {
            Dart dart = new Dart(null);
            PlayerView view = playerView(dart, "SastraVideoPlayer");
            List<Object> events = dart.listen("SastraVideoPlayer_EventChannel_7");

            assertEquals(true, dart.call(METHODS, "initialize", episode(1, stream.url(), false)).value);
            Map<String, Object> initialized = dart.<Map<String, Object>>await(events, "initialized", 5000).get(0);
            // The first buffering event must report true, before the initialized event.
            assertEquals(true, Dart.<Map<String, Object>>ofType(events, "buffering").get(0).get("isBuffering"));
            assertEquals(2000, initialized.get("duration"));
            assertEquals(64.0 / 36.0, (Double) initialized.get("aspectRatio"), 1e-9);

            dart.call(METHODS, "play", 0);
            dart.device.run(1200);
            List<Map<String, Object>> playing = ofType(events, "playing");
            assertEquals(true, playing.get(0).get("isPlaying"));
            // After 1200 ms of playing, the last position must be past the first one.
            assertTrue((Integer) playing.get(playing.size() - 1).get("currentPosition")
                    > (Integer) playing.get(0).get("currentPosition"));
            dart.call(METHODS, "pause", null);
            dart.device.run(100);
            playing = ofType(events, "playing");
            assertEquals(false, playing.get(playing.size() - 1).get("isPlaying"));

            dart.call(METHODS, "seekTo", 300.0);
            dart.device.run(100);
            // seekTo takes the position in milliseconds as a double: 300.0 lands at 300.
            assertEquals(300, view.getPlayer().getCurrentPosition());
            dart.call(METHODS, "play", 0);
            assertEquals(1, dart.await(events, "completed", 5000).size());

            // The player is kept before dispose so its state can be read afterwards.
            SimpleExoPlayer player = (SimpleExoPlayer) view.getPlayer();
            dart.call(METHODS, "dispose", null);
            dart.device.run(100);
            assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        }
    }

    @Test
    public void listsSelectsAndPlacesSubtitles() throws Exception {
        try (TestStream stream = new TestStream()) {
            Dart dart = new Dart(null);
            PlayerView view = playerView(dart, "SastraVideoPlayer");
            List<Object> events = dart.listen("SastraVideoPlayer_EventChannel_7");
            dart.call(METHODS, "initialize", episode(1, stream.url(), false));
            Object subtitles = dart.<Map<String, Object>>await(events, "initialized", 5000).get(0).get("subtitles");
            // The list starts with an Off entry with a null label, followed by one entry per
            // subtitle language in the stream.
            assertEquals("[{language=Off, label=null}, {language=en, label=English}, {language=fr, label=French}]",
                    subtitles.toString());

            dart.call(METHODS, "setSubtitle", "fr");
            Map<String, Object> style = new HashMap<>();
            // top 20.0 must come out as a cue line of 0.2, a fraction of the view height, as
            // checked below.
            style.put("top", 20.0);
            style.put("width", 80.0);
            dart.call(METHODS, "setSubtitleStyle", style);
            dart.call(METHODS, "play", 0);
            dart.device.run(1000);

            // The selection at index 2 is read as the text track, and it must be the French one.
            assertEquals("fr", view.getPlayer().getCurrentTrackSelections().get(2).getFormat(0).language);
            // SubtitleView keeps its cues in a private field, so the field is read by reflection.
            List<Cue> cues = ReflectionHelpers.getField(view.getSubtitleView(), "cues");
            assertEquals("Bonjour", cues.get(0).text.toString());
            assertEquals(0.2f, cues.get(0).line, 1e-6f);
            assertEquals(Cue.LINE_TYPE_FRACTION, cues.get(0).lineType);
        }
    }

    @Test
    public void answersUnknownMethodsAndWrongArguments() {
        Dart dart = new Dart(null);
        dart.view("SastraVideoPlayer", 7);

        assertEquals("notImplemented", dart.call(METHODS, "stop", null).kind);
        // A null episode URL gives an error.
        assertEquals("error", dart.call(METHODS, "initialize", episode(1, null, false)).kind);
    }
}
