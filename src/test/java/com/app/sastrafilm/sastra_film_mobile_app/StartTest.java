/*
 * Launches MainActivity and checks that its engine has factories for both player views and
 * handlers on the download manager's method and event channels.
 */
package com.app.sastrafilm.sastra_film_mobile_app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.flutter.embedding.engine.FlutterEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchingMainActivityAttachesTheThreePlugins() {
        // The activity is built directly, without Dart or Device, because only registration is
        // checked here.
        FlutterEngine engine = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine();

        assertNotNull(engine.getPlatformViewRegistry().getFactory("SastraVideoPlayer"));
        assertNotNull(engine.getPlatformViewRegistry().getFactory("SastraTrailerPlayer"));
        assertTrue(engine.getDartExecutor().hasHandlers("SastraVideoDownloadManager_MethodChannel"));
        assertTrue(engine.getDartExecutor().hasHandlers("SastraVideoDownloadManager_EventChannel"));
    }
}
