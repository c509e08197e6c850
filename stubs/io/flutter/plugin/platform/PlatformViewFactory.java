// Stand-in for Flutter's embedding: builds a platform view when Dart shows one.
package io.flutter.plugin.platform;

import android.content.Context;

import io.flutter.plugin.common.MessageCodec;

/**
 * Keeps no codec, which Flutter's getCreateArgsCodec returns.
 */
public abstract class PlatformViewFactory {
    /** The codec decodes the creation arguments in Flutter; here they arrive as they are. */
    public PlatformViewFactory(MessageCodec<Object> createArgsCodec) {
    }

    public abstract PlatformView create(Context context, int viewId, Object args);
}
