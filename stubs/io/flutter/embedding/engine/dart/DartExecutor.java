/*
 * Stand-in for the Flutter engine's DartExecutor: it only hands out the engine's messenger.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    public final BinaryMessenger binaryMessenger = new BinaryMessenger();
}
