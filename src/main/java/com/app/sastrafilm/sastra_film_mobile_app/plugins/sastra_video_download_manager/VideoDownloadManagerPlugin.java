/*
 * Flutter plugin that, on each attach to an engine, builds a SastraVideoDownloadManagerPlugin from
 * the Context given at construction and the engine binding. No reference to that object is kept.
 */
package com.app.sastrafilm.sastra_film_mobile_app.plugins.sastra_video_download_manager;

import android.content.Context;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import kotlin.jvm.internal.Intrinsics;

public final class VideoDownloadManagerPlugin implements FlutterPlugin {
    private final Context context;
    private final String tag;

    public VideoDownloadManagerPlugin(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;

        // Fixed log tag, used only by the attach message.
        tag = "SastraVideoDownloadManager";
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        Intrinsics.checkNotNullParameter(binding, "binding");
        Log.d(tag, "SastraVideoDownloadManager - onAttachedToEngine");
        // Created only for what its constructor does with the binding.
        new SastraVideoDownloadManagerPlugin(context, binding);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Detaching only checks the argument; the object built on attach is not reached again.
        Intrinsics.checkNotNullParameter(binding, "binding");
    }
}
