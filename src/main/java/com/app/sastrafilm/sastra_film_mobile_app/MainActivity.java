/*
 * Connects the Flutter host activity to three app plugins: a native video player view, a native
 * trailer player view and a video download manager. All three are added once, when the engine is
 * configured, and each gets this activity as its Context.
 */
package com.app.sastrafilm.sastra_film_mobile_app;

import com.app.sastrafilm.sastra_film_mobile_app.player.trailer.TrailerPlayerPlugin;
import com.app.sastrafilm.sastra_film_mobile_app.videoplayer.VideoPlayerPlugin;
import com.app.sastrafilm.sastra_film_mobile_app.plugins.sastra_video_download_manager.VideoDownloadManagerPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import kotlin.jvm.internal.Intrinsics;

public final class MainActivity extends FlutterActivity {

    // Registers the app's own plugins on the engine, then the generated ones.
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        // A null engine throws here, before any plugin is added.
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        // Passing the activity rather than the application context means the views built later by
        // these plugins' factories use the activity as their Context.
        flutterEngine.getPlugins().add(new VideoPlayerPlugin(this));
        flutterEngine.getPlugins().add(new TrailerPlayerPlugin(this));
        flutterEngine.getPlugins().add(new VideoDownloadManagerPlugin(this));
        GeneratedPluginRegistrant.registerWith(flutterEngine);
    }
}
