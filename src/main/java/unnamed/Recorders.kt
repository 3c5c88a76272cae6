/*
 * Records audio in two ways behind one base class. Recorder keeps the recording and paused flags
 * and the current and maximum levels in dBFS, and sends state names through the session. Its
 * synchronized release clears the flags, lets the subclass finish, and sends "stop" only if it was
 * recording; stop and cancel both go through it. PcmRecorder reads 16-bit PCM on its own thread,
 * measures each buffer's peak, and either writes the buffer to a file or sends it as stream
 * events. A wav header is patched in at the end. MediaRecorderRecorder leaves encoding to
 * MediaRecorder and polls its amplitude.
 */
package unnamed

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.MediaRecorder.AudioEncoder
import android.media.MediaRecorder.OutputFormat
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlin.math.log10
import kotlin.math.max

/** A recording; states go to the session's state channel as it is at that moment. */
abstract class Recorder(val session: RecorderSession, val config: RecordConfig) {
    /**
     * Set once the device has started. The reading loop runs while it is true, and release clears
     * it so the loop ends.
     */
    @Volatile var recording = false
    @Volatile var paused = false
    /**
     * -160 lies below any nonzero 16-bit peak, since a peak of 1 gives about -90.3.
     */
    @Volatile var current = -160.0
    /**
     * updateAmplitude only raises it.
     */
    @Volatile var max = -160.0

    /**
     * Does nothing once the session's stateSink is null.
     */
    fun sendState(state: String) = session.stateSink?.success(state)

    /** A 16-bit peak in dBFS; silence is -160. */
    fun updateAmplitude(peak: Int) {
        // A peak of 8192 gives 20·log10(0.25) ≈ -12.04, a peak of 32767 gives about 0, and a peak
        // of 1 about -90.3.
        current = if (peak <= 0) -160.0 else 20 * log10(peak / 32768.0)
        max = max(max, current)
    }

    abstract fun start()

    abstract fun finish(wasRecording: Boolean)

    /**
     * Returns [current, max]. MediaRecorderRecorder refreshes current first, while PcmRecorder's
     * values come from its reading thread.
     */
    open fun getAmplitude() = doubleArrayOf(current, max)

    fun isRecording() = recording

    fun isPaused() = paused

    fun stop(forwarder: ResultForwarder) {
        // Answers with the configured path, which is null for a stream, after finish has completed
        // the file.
        release()
        forwarder.success(config.path)
    }

    open fun pause() {
        // The base only sets the flag and reports. PcmRecorder's loop reads the flag to drop data,
        // and MediaRecorderRecorder also pauses its recorder.
        paused = true
        sendState("pause")
    }

    open fun resume() {
        paused = false
        sendState("record")
    }

    fun cancel() {
        release()
        // The file is deleted after release has closed it. A stream has no path, so nothing is
        // deleted.
        config.path?.let { File(it).delete() }
    }

    /** Stops once: ends the recording, then sends "stop". */
    @Synchronized
    fun release() {
        // Reading and clearing recording in one synchronized step makes a second release see
        // false, so "stop" goes out once and the device is stopped once.
        val wasRecording = recording
        // Cleared before finish so PcmRecorder's reading thread leaves its loop and finish can
        // join it.
        recording = false
        paused = false
        finish(wasRecording)
        if (wasRecording) sendState("stop")
    }
}

/** 16-bit PCM from AudioRecord, read on its own thread, to a wav or raw file or to the stream channel. */
class PcmRecorder(session: RecorderSession, config: RecordConfig) : Recorder(session, config) {
    /**
     * Any count other than 1 is recorded as stereo, so 6 becomes 2.
     */
    private val channels = if (config.numChannels == 1) 1 else 2
    private var audioRecord: AudioRecord? = null
    private var file: RandomAccessFile? = null
    private var thread: Thread? = null

    override fun start() {
        val mask = if (channels == 1) AudioFormat.CHANNEL_IN_MONO else AudioFormat.CHANNEL_IN_STEREO
        // Twice the minimum, so reads keep up.
        val size = 2 * AudioRecord.getMinBufferSize(config.sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT)
        file = config.path?.let { path ->
            RandomAccessFile(path, "rw").apply {
                // Truncates an existing file so old bytes do not trail the new recording.
                setLength(0)
                // The wav header's sizes are filled in on stop.
                if (config.encoder == "wav") write(ByteArray(44))
            }
        }
        // The buffer size is also the read size, so each read fills at most size bytes.
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, config.sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT, size)
        audioRecord = record
        config.device?.let { record.setPreferredDevice(it) }
        record.startRecording()
        // Set before the thread starts; otherwise its loop would exit at once.
        recording = true
        // The thread does all file writes until finish joins it.
        thread = Thread { read(record, size) }.apply { start() }
        sendState("record")
    }

    private fun read(record: AudioRecord, size: Int) {
        val buffer = ByteArray(size)
        while (recording) {
            val count = record.read(buffer, 0, size)
            // A negative count is an AudioRecord error code. The loop ends, but recording stays
            // true until release.
            if (count < 0) break
            var peak = 0
            // Samples are little-endian: byte i is the low byte and i+1 the high one, and the
            // Short cast restores the sign. Bytes 0x00 and 0xE0 give -8192, whose abs is 8192. An
            // odd trailing byte is skipped.
            for (i in 0 until count - 1 step 2) {
                peak = max(peak, abs(((buffer[i + 1].toInt() shl 8) or (buffer[i].toInt() and 0xff)).toShort().toInt()))
            }
            // The level is measured even while paused, so getAmplitude keeps moving.
            updateAmplitude(peak)
            // While paused, what is read is dropped.
            if (paused || count == 0) continue
            // With a file the bytes are written to it. Without one, a copy of exactly count bytes
            // goes to the stream, because the next read reuses buffer.
            file?.write(buffer, 0, count) ?: session.eventSink?.success(buffer.copyOf(count))
        }
    }

    override fun finish(wasRecording: Boolean) {
        // join waits for the loop to see recording false and end its current read before the file
        // is touched.
        thread?.join()
        thread = null
        audioRecord?.run {
            // Only a started device is stopped, but it is always released.
            if (wasRecording) stop()
            release()
        }
        audioRecord = null
        file?.run {
            if (config.encoder == "wav") {
                // A 100,044-byte file holds 100,000 data bytes, giving a RIFF size of 100,036 and
                // a data size of 100,000.
                val dataSize = (length() - 44).toInt()
                // The 44-byte PCM header holds format 1, the channel count, the rate, a byte rate
                // of rate·channels·2, a block align of channels·2, and 16 bits. At 44100 Hz stereo
                // that is 176400 bytes per second and a block align of 4.
                val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                    .put("RIFF".toByteArray()).putInt(36 + dataSize).put("WAVE".toByteArray())
                    .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(channels.toShort())
                    .putInt(config.sampleRate).putInt(config.sampleRate * channels * 2)
                    .putShort((channels * 2).toShort()).putShort(16)
                    .put("data".toByteArray()).putInt(dataSize)
                // Overwrites the 44 zero bytes written at start.
                seek(0)
                write(header.array())
            }
            close()
        }
        file = null
    }
}

/** The legacy recorder: MediaRecorder with the container and encoder that the encoder name gives. */
class MediaRecorderRecorder(session: RecorderSession, config: RecordConfig) : Recorder(session, config) {
    private var mediaRecorder: MediaRecorder? = null

    override fun start() {
        // Names outside this list, including wav and pcm16bits, throw before MediaRecorder is
        // created, and the session turns that into an error reply.
        val (format, encoder) = when (config.encoder) {
            "aacLc" -> OutputFormat.MPEG_4 to AudioEncoder.AAC
            "aacEld" -> OutputFormat.MPEG_4 to AudioEncoder.AAC_ELD
            "aacHe" -> OutputFormat.MPEG_4 to AudioEncoder.HE_AAC
            "amrNb" -> OutputFormat.THREE_GPP to AudioEncoder.AMR_NB
            "amrWb" -> OutputFormat.THREE_GPP to AudioEncoder.AMR_WB
            "opus" -> OutputFormat.OGG to AudioEncoder.OPUS
            else -> error("Unknown encoder for the legacy recorder: ${config.encoder}")
        }
        // MediaRecorder needs this order: the source, then the format, then the encoder and its
        // settings, the output file, prepare and start.
        mediaRecorder = MediaRecorder(session.context).apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(format)
            setAudioEncoder(encoder)
            setAudioSamplingRate(config.sampleRate)
            setAudioChannels(config.numChannels)
            setAudioEncodingBitRate(config.bitRate)
            setOutputFile(config.path)
            config.device?.let { setPreferredDevice(it) }
            prepare()
            start()
        }
        // Set only after start succeeds, so after a failed start release does not stop the device.
        recording = true
        sendState("record")
    }

    override fun getAmplitude(): DoubleArray {
        // maxAmplitude is the peak since its previous call, so each getAmplitude reports the level
        // since the last one.
        mediaRecorder?.let { updateAmplitude(it.maxAmplitude) }
        return super.getAmplitude()
    }

    override fun pause() {
        // The recorder pauses before the state is sent, so "pause" goes out only if that call did
        // not throw.
        mediaRecorder?.pause()
        super.pause()
    }

    override fun resume() {
        mediaRecorder?.resume()
        super.resume()
    }

    override fun finish(wasRecording: Boolean) {
        mediaRecorder?.run {
            // stop runs only after a real recording, while release frees the recorder either way.
            if (wasRecording) stop()
            release()
        }
        mediaRecorder = null
    }
}
