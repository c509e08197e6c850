/*
 * Flutter plugin that, on attach, registers a platform-view factory under the view type
 * "SastraTrailerPlayer". When Dart code asks for that view type, TrailerPlayerViewFactory builds a
 * TrailerPlayerView. The Context given at construction goes to that factory and is used for every
 * view it builds.
 */
package com.app.sastrafilm.sastra_film_mobile_app.player.trailer;

import android.content.Context;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import kotlin.jvm.internal.Intrinsics;

public final class TrailerPlayerPlugin implements FlutterPlugin {

    private final Context context;
    private final String tag;

    public TrailerPlayerPlugin(Context context) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;

        // Fixed log tag, used only by the attach message.
        tag = "SastraTrailerPlayer";
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        Log.d(tag, "SastraTrailerPlayer - onAttachedToEngine");
        // The key must match the view type string used on the Dart side. A new factory holding
        // this attach's binding is registered on each attach.
        binding
                .getPlatformViewRegistry()
                .registerViewFactory(
                        "SastraTrailerPlayer",
                        new TrailerPlayerViewFactory(binding, this.context)
                );
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Detaching only checks the argument; nothing done in attach is undone here.
        Intrinsics.checkNotNullParameter(binding, "binding");
    }
}
