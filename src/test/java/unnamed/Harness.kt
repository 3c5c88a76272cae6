/*
 * Builds the plugin inside Robolectric with recording permission granted and the microphone fed by
 * PacedTone. It records every message on recorder r1's state and stream channels, then creates r1.
 * call sends a Call over "record/messages" with recorderId r1 added. It returns the reply the
 * callback stored, or "no reply" if none came before send returned.
 */
package unnamed

import android.Manifest
import android.app.Activity
import io.flutter.embedding.engine.EngineMessenger
import java.util.Collections
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** A microphone giving a square tone of peak 8192 at real-time pace, 44.1 kHz 16-bit stereo. */
class PacedTone : ShadowAudioRecord.AudioRecordSource {
    override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
        // Sleeps as long as the requested bytes last at 44100 frames of 4 bytes a second, so 17640
        // bytes take 100 ms and reads arrive at real-time pace.
        Thread.sleep(sizeInBytes * 1000L / (44100 * 4))
        for (i in 0 until sizeInBytes - 1 step 2) {
            // The sign flips every 200 bytes, that is every 100 samples, giving a square wave of
            // peak 8192.
            val sample = if (i / 200 % 2 == 0) 8192 else -8192
            // The low byte comes first, then the high byte, as 16-bit little-endian samples.
            audioData[offsetInBytes + i] = sample.toByte()
            audioData[offsetInBytes + i + 1] = (sample shr 8).toByte()
        }
        // Every read reports the full requested size.
        return sizeInBytes
    }
}

/** The engine's side: RecordPlugin on the stand-in messenger, with recorder "r1" created. */
class Harness(withActivity: Boolean = true) {
    val context = RuntimeEnvironment.getApplication()
    val messenger = EngineMessenger()
    val plugin = RecordPlugin()
    val activity = if (withActivity) Robolectric.buildActivity(Activity::class.java).setup().get() else null
    /**
     * Events may be added from the recording thread while the test thread reads, so the list is
     * synchronized.
     */
    val events: MutableList<Pair<String, Any?>> = Collections.synchronizedList(ArrayList())
    var reply: Any? = null

    init {
        // Granted up front, so a permission check passes unless a test denies it.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSource(PacedTone())
        plugin.onAttachedToEngine(messenger, context)
        activity?.let { plugin.onAttachedToActivity(it) }
        for (channel in listOf("record/states/r1", "record/stream/r1")) {
            // Each listener stores the channel name with the message. A null message is the end of
            // the stream.
            AudioRecorderPlugin(messenger, channel, ObjectCodec, null).setMessageHandler { message, _ ->
                events.add(channel to message)
            }
        }
        call("create")
    }

    /** A list holding the value, a list of code, message and details, null, or "no reply". */
    fun call(method: String, vararg args: Pair<String, Any?>): Any? {
        // Reset first, so an earlier call's reply cannot be taken for this one.
        reply = "no reply"
        // recorderId comes first, so an argument with the same key overrides it, as tests do with
        // r2 or an empty id.
        val call = Call(method, hashMapOf("recorderId" to "r1", *args))
        AudioRecorderPlugin(messenger, "record/messages", ObjectCodec, null).send(call) { reply = it }
        // Returns whatever the callback set during send. An answer that comes later, such as one
        // for a pending permission request, shows up in reply only afterwards.
        return reply
    }

    fun states() = events.filter { it.first == "record/states/r1" }.map { it.second }
}
