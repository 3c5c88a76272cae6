/*
 * Turns a call's arguments into a RecordConfig and holds one recorder per session. buildConfig
 * fills in defaults and looks up the input device by id. RecorderSession.start releases any
 * previous recorder and picks a recorder class. It answers with success or an error once start
 * returns. The session's two EventSinks carry state names and streamed audio on channels named
 * after the recorder id.
 */
package unnamed

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager

/** The recording that a start or startStream call asks for; no path means a stream. */
class RecordConfig(
    val path: String?, val encoder: String, val sampleRate: Int, val numChannels: Int, val bitRate: Int,
    val device: AudioDeviceInfo?, val isLegacy: Boolean,
)

fun buildConfig(call: Call, context: Context): RecordConfig {
    /**
     * The id comes as a string and is compared with each input device's numeric id as text. An id
     * that matches no device leaves device null.
     */
    val deviceId = call.argument<String>("device")
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val device = if (deviceId == null) null
    else audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { it.id.toString() == deviceId }
    /**
     * Defaults are encoder pcm16bits, 44100 Hz, 2 channels, 128000 bit/s and not legacy. path
     * stays null when absent.
     */
    return RecordConfig(
        call.argument("path"),
        call.argument("encoder") ?: "pcm16bits",
        call.argument("sampleRate") ?: 44100,
        call.argument("numChannels") ?: 2,
        call.argument("bitRate") ?: 128000,
        device,
        call.argument("useLegacy") ?: false
    )
}

/** One recorder id: its current recorder and its two event channels. */
class RecorderSession(val context: Context, recorderId: String, messenger: Messenger) {
    var recorder: Recorder? = null

    /**
     * Channel names embed the id, so recorder r1 gets record/states/r1 here and record/stream/r1
     * below.
     */
    var stateSink: EventSink? = EventSink(AudioRecorderPlugin(messenger, "record/states/$recorderId", ObjectCodec, null))

    var eventSink: EventSink? = EventSink(AudioRecorderPlugin(messenger, "record/stream/$recorderId", ObjectCodec, null))

    fun start(config: RecordConfig, result: CallResult) {
        // Releases the previous recorder first, which also sends its "stop" if it was recording.
        cleanup()
        // Raw PCM and streams go through AudioRecord, unless the legacy recorder is asked for.
        val raw = config.path == null || config.encoder == "wav" || config.encoder == "pcm16bits"
        // With isLegacy, even a raw request goes to MediaRecorderRecorder, whose start rejects wav
        // and pcm16bits as unknown encoders.
        val recorder = if (raw && !config.isLegacy) PcmRecorder(this, config) else MediaRecorderRecorder(this, config)
        // Assigned before start, so the cleanup in the catch releases this recorder even if start
        // fails midway.
        this.recorder = recorder
        try {
            recorder.start()
        } catch (e: Exception) {
            cleanup()
            // After a failed start the session holds no recorder.
            reset()
            return result.error("record", e.message, null)
        }
        result.success(null)
    }

    fun cleanup() {
        // Releases but keeps the reference; reset is what drops it.
        recorder?.release()
    }

    fun reset() {
        recorder = null
    }
}

/** Answers a stop with the recorded file's path. */
class ResultForwarder(val index: Int, private val result: CallResult) {
    fun success(path: String?) = result.success(path)
}
