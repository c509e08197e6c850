/*
 * Builds one TrailerPlayerView for each platform-view request from Flutter. Each view gets the
 * plugin binding, the Context kept at construction and the view id the engine assigns.
 */
package com.app.sastrafilm.sastra_film_mobile_app.player.trailer;

import android.content.Context;

import io.flutter.plugin.common.StandardMessageCodec;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import kotlin.jvm.internal.Intrinsics;

public final class TrailerPlayerViewFactory extends PlatformViewFactory {

    /**
     * Both fields are set once in the constructor and shared by every view this factory creates.
     */
    private FlutterPlugin.FlutterPluginBinding binding;
    private Context context;

    public TrailerPlayerViewFactory(FlutterPlugin.FlutterPluginBinding binding, Context context) {
        // StandardMessageCodec decodes the creation arguments. create ignores those arguments, so
        // values sent from Dart do not change the view that is built.
        super(StandardMessageCodec.INSTANCE);
        Intrinsics.checkNotNullParameter(binding, "binding");
        Intrinsics.checkNotNullParameter(context, "context");

        this.binding = binding;
        this.context = context;
    }

    // Views are built with the plugin's context, not the one passed in here.
    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        return new TrailerPlayerView(this.binding, this.context, viewId);
    }
}
