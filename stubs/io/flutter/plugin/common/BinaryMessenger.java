// Stands in for the Flutter engine's BinaryMessenger: a channel registers its handler here under its
// name, and whoever plays the engine reaches the handler there.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Takes any Object, where Flutter's takes a BinaryMessageHandler.
     */
    void setMessageHandler(String channel, Object handler);
}
