/*
 * Tests the method calls on recorder r1 end to end through Harness. They cover argument checks,
 * the rule that create comes first, permission requests, device listing and encoder support. They
 * also record with wav, raw PCM, streams and the legacy recorder. Recording tests start a real
 * AudioRecord reading PacedTone and sleep so data builds up. They then check the file, the
 * amplitude, pause behaviour and the order of state events.
 */
package unnamed

import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class RecordPluginTest {
    /**
     * A fresh Harness per test, so each test starts with r1 just created.
     */
    private val host = Harness()
    private val file = File(host.context.cacheDir, "take.wav")

    /**
     * Pulls the message out of an error reply shaped [[code, message, details]].
     */
    private fun error(reply: Any?) = ((reply as List<*>)[0] as List<*>)[1]

    private fun record(encoder: String, millis: Long) {
        // [null] is start's success reply.
        assertEquals(listOf(null), host.call("start", "path" to file.path, "encoder" to encoder))
        Thread.sleep(millis)
    }

    @Test
    fun recorderIdIsRequiredAndCreateComesFirst() {
        // An empty recorderId counts as missing.
        assertEquals(listOf(listOf("record", "Call missing mandatory parameter recorderId.", null)),
            host.call("create", "recorderId" to ""))
        // r2 was never created, so calls on it fail, while r1 from the harness answers normally.
        assertEquals("Recorder has not yet been created or has already been disposed.",
            error(host.call("isRecording", "recorderId" to "r2")))
        // Created but not started, so not recording.
        assertEquals(listOf(false), host.call("isRecording"))
    }

    @Test
    fun hasPermissionAsksTheActivityAndAnswersOnItsResult() {
        // Without an activity, hasPermission answers false.
        assertEquals(listOf(false), Harness(withActivity = false).call("hasPermission"))
        shadowOf(host.context).denyPermissions(Manifest.permission.RECORD_AUDIO)
        // With request false, the current check is answered without asking.
        assertEquals(listOf(false), host.call("hasPermission", "request" to false))
        // By default a denied permission triggers a request, and no answer comes yet.
        assertEquals("no reply", host.call("hasPermission"))
        val request = shadowOf(host.activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        // A result of 0 is PERMISSION_GRANTED, so the pending call is answered true.
        host.plugin.permissionManager.onRequestPermissionsResult(1001, request.requestedPermissions, intArrayOf(0))
        assertEquals(listOf(true), host.reply)
    }

    @Test
    fun listInputDevicesGivesIdAndLabel() {
        // The shadow builds each device with no role, id or name: the test gives them.
        fun input(type: Int, id: Int, name: String) = AudioDeviceInfoBuilder.newBuilder().setType(type).build().also {
            // The builder sets only the type, so the role, name and id are set on the port by
            // reflection.
            val port = ReflectionHelpers.getField<Any>(it, "mPort")
            ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SOURCE)
            ReflectionHelpers.setField(port, "mName", name)
            ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(port, "mHandle"), "mId", id)
        }
        shadowOf(host.context.getSystemService(AudioManager::class.java)).setInputDevices(listOf(
            input(AudioDeviceInfo.TYPE_WIRED_HEADSET, 7, "Jack"), input(AudioDeviceInfo.TYPE_USB_HEADSET, 9, "Headset")))
        // Ids come back as strings, and each label puts the device type in words in parentheses
        // after the name.
        assertEquals(listOf(listOf(
            mapOf("id" to "7", "label" to "Jack (wired headset, )"),
            mapOf("id" to "9", "label" to "Headset (USB headset, )"))), host.call("listInputDevices"))
    }

    @Test
    fun isEncoderSupportedNeedsAListedEncoderButForRawPcm() {
        // wav is raw PCM and needs no codec.
        assertEquals(listOf(true), host.call("isEncoderSupported", "encoder" to "wav"))
        assertEquals(listOf(false), host.call("isEncoderSupported", "encoder" to "mp3"))
        // aacLc is unsupported until an AAC encoder is listed.
        assertEquals(listOf(false), host.call("isEncoderSupported", "encoder" to "aacLc"))
        // Clears the codec list before adding a single AAC encoder.
        ShadowMediaCodecList.reset()
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mp4a-latm") }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac").setIsEncoder(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(format).setIsEncoder(true).build()).build())
        // Once audio/mp4a-latm can be encoded, aacLc is supported.
        assertEquals(listOf(true), host.call("isEncoderSupported", "encoder" to "aacLc"))
    }

    @Test
    fun startAndStopRecordAWavFileWhoseHeaderMatchesItsData() {
        record("wav", 600)
        assertEquals(listOf(true), host.call("isRecording"))
        // stop answers with the file path after the header has been written.
        assertEquals(listOf(file.path), host.call("stop"))
        val header = ByteBuffer.wrap(file.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        val size = file.length().toInt()
        // The RIFF size is the file size minus 8 and the data size is the file size minus 44.
        assertEquals(listOf(size - 8, size - 44), listOf(header.getInt(4), header.getInt(40)))
        // One "record" from start and one "stop" from release.
        assertEquals(listOf("record", "stop"), host.states())
    }

    @Test
    fun theLegacyRecorderTakesItsEncodersOnly() {
        // aacLc with a path goes to MediaRecorderRecorder even without useLegacy.
        record("aacLc", 0)
        // With useLegacy, wav also goes there and is rejected as unknown.
        assertEquals("Unknown encoder for the legacy recorder: wav",
            error(host.call("start", "path" to file.path, "encoder" to "wav", "useLegacy" to true)))
    }

    @Test
    fun startStreamSendsChunksButNotWithTheLegacyRecorder() {
        // With no path the call is a stream, read by PcmRecorder.
        assertEquals(listOf(null), host.call("startStream"))
        Thread.sleep(600)
        host.call("stop")
        // Chunks arrive as ByteArray on the stream channel.
        assertEquals(true, host.events.any { it.first == "record/stream/r1" && it.second is ByteArray })
        assertEquals("Cannot stream audio while using the legacy recorder",
            error(host.call("startStream", "useLegacy" to true)))
    }

    @Test
    fun getAmplitudeGivesDbfsWhileARecorderExists() {
        // With no recorder yet the value is null, so the reply is [null].
        assertEquals(listOf(null), host.call("getAmplitude"))
        record("pcm16bits", 600)
        // The answer is a map with current and max.
        val amplitude = (host.call("getAmplitude") as List<*>)[0] as Map<*, *>
        // A square tone of peak 8192 is at -12.04 dBFS.
        assertEquals(-12.04, amplitude["current"] as Double, 0.01)
        assertEquals(-12.04, amplitude["max"] as Double, 0.01)
    }

    @Test
    fun pauseDropsWhatIsReadUntilResume() {
        record("pcm16bits", 0)
        assertEquals(listOf(null), host.call("pause"))
        assertEquals(listOf(true), host.call("isPaused"))
        // Waits for any read in progress to settle before taking the size. A further 300 ms of
        // tone must then add no bytes.
        Thread.sleep(200)
        val size = file.length()
        Thread.sleep(300)
        assertEquals(size, file.length())
        assertEquals(listOf(null), host.call("resume"))
        assertEquals(listOf(false), host.call("isPaused"))
        host.call("stop")
        // pcm16bits writes no header, and the states show each transition once.
        assertEquals(listOf("record", "pause", "record", "stop"), host.states())
    }

    @Test
    fun cancelDeletesTheFile() {
        record("wav", 100)
        // cancel answers [null] and removes the file after releasing the recorder.
        assertEquals(listOf(null), host.call("cancel"))
        assertFalse(file.exists())
    }

    @Test
    fun disposeEndsBothChannelsAndForgetsTheId() {
        record("wav", 0)
        assertEquals(listOf(null), host.call("dispose"))
        // "stop" comes from release, and then the stream channel ends before the state channel.
        assertEquals(listOf("record/states/r1" to "record", "record/states/r1" to "stop",
            "record/stream/r1" to null, "record/states/r1" to null), host.events)
        // After dispose, r1 gets the same error as the unknown r2.
        assertEquals(error(host.call("isPaused", "recorderId" to "r2")), error(host.call("isPaused")))
    }

    @Test
    fun anOtherMethodIsNotImplemented() {
        // An unknown method replies null rather than a list.
        assertEquals(null, host.call("record"))
    }
}
