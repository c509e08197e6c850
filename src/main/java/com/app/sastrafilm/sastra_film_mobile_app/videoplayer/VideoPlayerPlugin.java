/*
 * Flutter plugin that, on attach, registers a platform-view factory under the view type
 * "SastraVideoPlayer". When Dart code asks for that view type, VideoPlayerViewFactory builds a
 * SastraVideoPlayerView. The Context given at construction goes to that factory and is used for
 * every view.
 */
package com.app.sastrafilm.sastra_film_mobile_app.videoplayer;

import android.content.Context;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import kotlin.jvm.internal.Intrinsics;

public final class VideoPlayerPlugin implements FlutterPlugin {
    private final Context context;
    private final String tag;

    public VideoPlayerPlugin(Context context) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;

        // Fixed log tag, used only by the attach message.
        tag = "SastraVideoPlayer";
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        Log.d(tag, "SastraVideoPlayer - onAttachedToEngine");
        // The key must match the view type string used on the Dart side. A new factory holding
        // this attach's binding is registered on each attach.
        binding
                .getPlatformViewRegistry()
                .registerViewFactory(
                        "SastraVideoPlayer",
                        new VideoPlayerViewFactory(binding, this.context)
                );
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Detaching only checks the argument; nothing done in attach is undone here.
        Intrinsics.checkNotNullParameter(binding, "binding");
    }
}
