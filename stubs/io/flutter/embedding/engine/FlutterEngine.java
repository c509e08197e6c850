// Stand-in for Flutter's embedding: the engine holds the messenger that carries the channels, the
// platform view registry and the plugins attached to it.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;

public class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();
    private final PlatformViewRegistry platformViewRegistry = new PlatformViewRegistry();
    private final PluginRegistry plugins =
            new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(dartExecutor, platformViewRegistry));

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /**
     * Flutter returns a DartExecutor, which implements BinaryMessenger; here it is the messenger
     * itself.
     */
    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewRegistry getPlatformViewRegistry() {
        return platformViewRegistry;
    }
}
