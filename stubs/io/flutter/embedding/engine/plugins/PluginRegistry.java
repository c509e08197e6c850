// Stand-in for Flutter's embedding: adding a plugin attaches it to the engine at once.
package io.flutter.embedding.engine.plugins;

public class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding binding;

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    public void add(FlutterPlugin plugin) {
        // Flutter skips a plugin whose class is already added; this attaches it again.
        plugin.onAttachedToEngine(binding);
    }
}
