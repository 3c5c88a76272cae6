// Stand-in for the engine's FlutterJNI: the engine is a host that isn't rebuilt here. Only the
// logging call that the plugin makes, written to android.util.Log under the tag "flutter".
package io.flutter.embedding.engine

import android.util.Log

/**
 * Logs each message at info level.
 */
object FlutterJNI {
    fun a(message: String) {
        Log.i("flutter", message)
    }
}
