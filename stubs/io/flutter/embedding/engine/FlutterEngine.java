/*
 * Stand-in for the Flutter engine: no Dart VM runs; it only holds the executor whose messenger
 * carries the method channels.
 */
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    public final DartExecutor dartExecutor = new DartExecutor();
}
