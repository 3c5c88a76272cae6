/*
 * Records a wav file end to end in a Robolectric test. Harness attaches the plugin and creates
 * recorder "r1", and each call here goes over the message channel with its reply printed. The
 * sleeps give the reading thread time to capture tone between start, pause, resume and stop.
 */
package unnamed

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Plays the engine through Harness (permission, microphone tone, plugin, create): records a wav file and prints each reply. */
@RunWith(RobolectricTestRunner::class)
class RecordHost {
    @Test
    fun run() {
        val host = Harness()
        println("create -> ${host.reply}")
        val file = File(host.context.cacheDir, "demo.wav")
        fun call(method: String, vararg args: Pair<String, Any?>) = println("$method -> ${host.call(method, *args)}")
        call("hasPermission")
        call("isEncoderSupported", "encoder" to "wav")
        call("start", "path" to file.path, "encoder" to "wav")
        Thread.sleep(500)
        call("getAmplitude")
        call("pause")
        Thread.sleep(200)
        call("resume")
        Thread.sleep(500)
        call("stop")
        // dispose ends both event channels, so the printed events finish with a null message on
        // each.
        call("dispose")
        host.events.forEach { println("event on ${it.first}: ${it.second}") }
        println("recorded ${file.length()} bytes to $file")
    }
}
