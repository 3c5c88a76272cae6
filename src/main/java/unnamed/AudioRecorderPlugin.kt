/*
 * Holds four untyped slots that each method casts to the type it needs, so one instance can act as
 * a message channel, a span builder for text, a one-time data loader or a method-call handler for
 * audio recorders, depending on what was stored. onMethodCall is the main path: it reads
 * recorderId, creates a RecorderSession under that key in the map held by extra, and routes every
 * later call to that session until dispose removes it. send and setMessageHandler combine the
 * Messenger in host, the Codec in target and an optional TaskQueue in extra. A method whose casts
 * do not match what the slots hold throws.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaCodecList
import android.os.Build
import android.text.SpannableString
import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import io.flutter.embedding.engine.FlutterJNI
import java.io.File
import java.io.Serializable
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

/**
 * The no-argument constructor leaves all four slots null; they are filled through the JVM fields
 * or the secondary constructor.
 */
class AudioRecorderPlugin() : CallHandler {

    /**
     * Read as a Messenger by send, setMessageHandler and create, as a language tag by
     * toSpannableString, and as a CompletionSignal by runOnce.
     */
    @JvmField
    var host: Any? = null

    /**
     * Read as the channel name for messaging, the span text in toSpannableString, the Mutex in
     * runOnce and the PermissionManager in hasPermission.
     */
    @JvmField
    var name: Any? = null

    /**
     * Read as the Codec in send, the URL in toSpannableString, the DataCoordinator in
     * loadInitialData and the Context in onMethodCall.
     */
    @JvmField
    var target: Any? = null

    /**
     * Read as the TaskQueue in setMessageHandler, the attribute list in toSpannableString, the
     * task list in loadInitialData and the recorder map in onMethodCall and disposeRecorder; log
     * only checks it for null.
     */
    @JvmField
    var extra: Any? = null

    /**
     * Fills the slots for the messaging role, storing each argument as given, nulls included.
     */
    constructor(host: Messenger?, name: String?, target: Codec?, extra: TaskQueue?) : this() {
        this.host = host
        this.name = name
        this.target = target
        this.extra = extra
    }

    /**
     * Returns null when name holds no text; otherwise the ranged attribute spans go on first, then
     * a URL span and a locale span over the whole text when target and host hold non-empty
     * strings.
     */
    fun toSpannableString(): SpannableString? {
        val text = name as String? ?: return null
        val spannable = SpannableString(text)
        val attributes = extra as List<TextAttribute>?
        if (attributes != null) {
            for (attribute in attributes) {
                // Dispatches on the enum position of the attribute type, so reordering that enum
                // changes which span is applied; any other position adds nothing.
                when (attribute.type.ordinal) {
                    // Range is read out verbatim
                    0 -> spannable.setSpan(
                        TtsSpan.Builder<TtsSpan.Builder<*>>("android.type.verbatim").build(),
                        attribute.start,
                        attribute.end,
                        0
                    )
                    // Range carries its own language tag
                    1 -> {
                        // The cast requires any attribute whose type has position 1 to be a
                        // LocaleTextAttribute.
                        val locale = Locale.forLanguageTag((attribute as LocaleTextAttribute).locale)
                        spannable.setSpan(LocaleSpan(locale), attribute.start, attribute.end, 0)
                    }
                }
            }
        }
        val url = target as String?
        if (url != null && url.isNotEmpty()) {
            // Example: text "Hi" with a URL set gets a URLSpan over 0 to 2, the full text.
            spannable.setSpan(URLSpan(url), 0, text.length, 0)
        }
        val localeTag = host as String?
        if (localeTag != null && localeTag.isNotEmpty()) {
            val locale = Locale.forLanguageTag(localeTag)
            // This whole-text locale span is added alongside any ranged locale spans from the
            // attributes; neither replaces the other.
            spannable.setSpan(LocaleSpan(locale), 0, text.length, 0)
        }
        return spannable
    }

    /**
     * Takes the coordinator's process lock and runs LoadBlock under it only when extra holds a
     * non-empty task list; with no tasks it reads state directly, and either result is passed to
     * cache.tryUpdate.
     */
    suspend fun loadInitialData() {
        val coordinator = target as DataCoordinator
        val tasks = extra as List<*>?
        val state = if (tasks != null && !tasks.isEmpty()) {
            coordinator.processLock().lock(LoadBlock(coordinator, this, null)) as CacheState
        } else {
            DataCoordinator.readState(coordinator, false) as CacheState
        }
        coordinator.cache.tryUpdate(state)
    }

    /**
     * Maps "flutter" to the platform library file name (libflutter.so on Android) inside the app's
     * private lib directory; getDir creates that directory when needed, but the library file
     * itself is not created.
     */
    fun flutterLibraryFile(context: Context): File {
        val libraryName = System.mapLibraryName("flutter")
        return File(context.getDir("lib", Context.MODE_PRIVATE), libraryName)
    }

    fun log(format: String, vararg args: Any?) {
        // Locale.US keeps number formatting the same on every device, for example 1.5 with %.1f
        // stays "1.5" instead of "1,5"; the message is formatted even when extra is null and then
        // dropped.
        val message = String.format(Locale.US, format, *args)
        // Only forwarded while the extra slot is set
        if (extra != null) {
            FlutterJNI.a(message)
        }
    }

    suspend fun runOnce() {
        val signal = host as CompletionSignal
        // Fast path without the lock: once the signal is no longer pending, the method returns
        // immediately.
        if (SignalBase.STATE.get(signal) !is PendingState) {
            return
        }
        val lock = name as Mutex
        lock.lock()
        try {
            // Checked again under the lock so the load runs only once
            if (SignalBase.STATE.get(signal) is PendingState) {
                loadInitialData()
                // Completing only after the load means callers that were waiting on the lock see a
                // non-pending state and skip the load; if loadInitialData throws, the signal stays
                // pending and a later call tries again.
                signal.complete(Unit)
            }
        } finally {
            // Released in finally so a failing load does not leave the mutex held.
            lock.unlock(null)
        }
    }

    /**
     * Encodes with the Codec in target and sends on the channel named by name; a null reply sends
     * with no callback, otherwise ReplyAdapter wraps it.
     */
    fun send(message: Serializable?, reply: Reply?) {
        (host as Messenger).send(
            name as String?,
            (target as Codec).encodeMessage(message),
            if (reply == null) null else ReplyAdapter(0, this, reply)
        )
    }

    /**
     * A null handler passes null, clearing the channel; the same HandlerAdapter wrapping is used
     * either way, and only whether extra holds a queue decides which messenger method is called.
     */
    fun setMessageHandler(handler: MessageHandler?) {
        val channelName = name as String?
        val queue = extra as TaskQueue?
        val messenger = host as Messenger
        if (queue != null) {
            messenger.setMessageHandlerOnQueue(
                channelName,
                if (handler != null) HandlerAdapter(this, handler, 3, false) else null,
                queue
            )
            // Returning here keeps the handler from also being registered without the queue.
            return
        }
        messenger.setMessageHandler(
            channelName,
            if (handler != null) HandlerAdapter(this, handler, 3, false) else null
        )
    }

    /**
     * Every call needs a non-empty recorderId; create registers a session, and every other method
     * looks that session up and answers with an error when it is missing.
     */
    @Throws(Exception::class)
    override fun onMethodCall(call: Call, result: CallResult) {
        val recorders = extra as ConcurrentHashMap<String, RecorderSession>
        val context = target as Context
        val method = call.method
        val recorderId = call.argument<String?>("recorderId")

        if (recorderId == null || recorderId.isEmpty()) {
            return result.error("record", "Call missing mandatory parameter recorderId.", null)
        }

        // Startup methods
        if (method == "create") {
            try {
                // Calling create again with an existing id replaces the map entry without
                // disposing the old session.
                recorders[recorderId] = RecorderSession(context, recorderId, host as Messenger)
                return result.success(null)
            } catch (e: Exception) {
                return result.error("record", "Cannot create recorder.", e.message)
            }
        }
        // Other methods must be called after create
        var aRecorder = recorders[recorderId]
        // Covers both ids that were never created and ids already removed by dispose.
        if (aRecorder == null) return result.error(
            "record",
            "Recorder has not yet been created or has already been disposed.",
            null
        )
        when (method) {
            // Permission check
            "hasPermission" -> {
                val request = call.argument<Boolean?>("request")
                // A missing request argument counts as true, so the user is asked whenever
                // permission is not yet granted.
                val shouldRequest = request ?: true
                val permissionManager = name as PermissionManager
                val callback = PermissionResultCallback(result)
                val activity = permissionManager.activity
                // With no activity the answer is false and no check is made.
                if (activity == null) {
                    return result.success(false)
                }
                val granted = Compat.checkSelfPermission(activity, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED
                if (!granted && shouldRequest) {
                    // The result is left unanswered here and handed to the permission manager
                    // through the stored callback; a second request before it is used overwrites
                    // it.
                    permissionManager.pendingResult = callback
                    Compat.requestPermissions(
                        activity,
                        arrayOf("android.permission.RECORD_AUDIO"),
                        1001
                    )
                    return
                }
                return result.success(granted)
            }
            // Query
            "listInputDevices" -> {
                val devicesList = ArrayList<Map<String, String>>()
                val audioManager =
                    context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                val devices = audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS)
                for (device in devices) {
                    // Only source devices are listed, and telephony, remote submix and echo
                    // reference inputs are dropped.
                    if (!device.isSource) continue
                    val deviceType = device.type
                    if (deviceType == AudioDeviceInfo.TYPE_TELEPHONY
                        || deviceType == AudioDeviceInfo.TYPE_REMOTE_SUBMIX
                        || deviceType == AudioDeviceInfo.TYPE_ECHO_REFERENCE
                    ) continue
                    // Label example: a built-in mic with product name "Mic" and address "bottom"
                    // on API 28 or later gives "Mic (built-in microphone, bottom)"; below API 28
                    // the address part is left out.
                    val deviceLabel = StringBuilder()
                    deviceLabel.append(device.productName).append(" (")
                    // Type numbers not listed here become "unknown=" followed by the number, for
                    // example "unknown=99".
                    when (deviceType) {
                        AudioDeviceInfo.TYPE_AUX_LINE -> deviceLabel.append("auxiliary line-level connectors")
                        AudioDeviceInfo.TYPE_BLE_BROADCAST -> deviceLabel.append("BLE broadcast")
                        AudioDeviceInfo.TYPE_BLE_HEADSET -> deviceLabel.append("BLE headset")
                        AudioDeviceInfo.TYPE_BLE_SPEAKER -> deviceLabel.append("BLE speaker")
                        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> deviceLabel.append("Bluetooth A2DP")
                        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> deviceLabel.append("Bluetooth telephony SCO")
                        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> deviceLabel.append("built-in earpiece")
                        AudioDeviceInfo.TYPE_BUILTIN_MIC -> deviceLabel.append("built-in microphone")
                        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> deviceLabel.append("built-in speaker")
                        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER_SAFE -> deviceLabel.append("built-in speaker safe")
                        AudioDeviceInfo.TYPE_BUS -> deviceLabel.append("bus")
                        AudioDeviceInfo.TYPE_DOCK -> deviceLabel.append("dock")
                        AudioDeviceInfo.TYPE_ECHO_REFERENCE -> deviceLabel.append("echo reference")
                        AudioDeviceInfo.TYPE_FM -> deviceLabel.append("FM")
                        AudioDeviceInfo.TYPE_FM_TUNER -> deviceLabel.append("FM tuner")
                        AudioDeviceInfo.TYPE_HDMI -> deviceLabel.append("HDMI")
                        AudioDeviceInfo.TYPE_HDMI_ARC -> deviceLabel.append("HDMI audio return channel")
                        AudioDeviceInfo.TYPE_HDMI_EARC -> deviceLabel.append("HDMI enhanced ARC")
                        AudioDeviceInfo.TYPE_HEARING_AID -> deviceLabel.append("hearing aid")
                        AudioDeviceInfo.TYPE_IP -> deviceLabel.append("IP")
                        AudioDeviceInfo.TYPE_LINE_ANALOG -> deviceLabel.append("line analog")
                        AudioDeviceInfo.TYPE_LINE_DIGITAL -> deviceLabel.append("line digital")
                        AudioDeviceInfo.TYPE_REMOTE_SUBMIX -> deviceLabel.append("remote submix")
                        AudioDeviceInfo.TYPE_TELEPHONY -> deviceLabel.append("telephony")
                        AudioDeviceInfo.TYPE_TV_TUNER -> deviceLabel.append("TV tuner")
                        AudioDeviceInfo.TYPE_UNKNOWN -> deviceLabel.append("unknown")
                        AudioDeviceInfo.TYPE_USB_ACCESSORY -> deviceLabel.append("USB accessory")
                        AudioDeviceInfo.TYPE_USB_DEVICE -> deviceLabel.append("USB device")
                        AudioDeviceInfo.TYPE_USB_HEADSET -> deviceLabel.append("USB headset")
                        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> deviceLabel.append("wired headphones")
                        AudioDeviceInfo.TYPE_WIRED_HEADSET -> deviceLabel.append("wired headset")
                        else -> deviceLabel.append("unknown=").append(deviceType)
                    }
                    // AudioDeviceInfo.getAddress exists only from API 28.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        deviceLabel.append(", ").append(device.address)
                    }
                    deviceLabel.append(")")
                    devicesList.add(
                        mapOf(
                            "id" to device.id.toString(),
                            "label" to deviceLabel.toString()
                        )
                    )
                }
                return result.success(devicesList)
            }
            "isEncoderSupported" -> {
                // The !! throws when encoder is missing, and since this branch has no catch the
                // exception leaves onMethodCall.
                val codec = call.argument<String>("encoder")!!
                // Unrecognised encoder names map to null and are answered false.
                val mimeType = when (codec) {
                    "aacLc", "aacEld", "aacHe" -> "audio/mp4a-latm"
                    "amrNb" -> "audio/3gpp"
                    "amrWb" -> "audio/amr-wb"
                    "wav", "pcm16bits" -> "audio/raw"
                    "opus" -> "audio/opus"
                    "flac" -> "audio/flac"
                    else -> null
                }
                var supported = true
                if (mimeType != null) {
                    // Raw PCM needs no encoder
                    if (mimeType != "audio/raw") {
                        // The first encoder with a matching type answers true.
                        val codecInfos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                        // Only REGULAR_CODECS are scanned and types compare case-insensitively;
                        // since aacLc, aacEld and aacHe all map to audio/mp4a-latm, any AAC
                        // encoder answers true for all three.
                        for (info in codecInfos) {
                            if (info.isEncoder) {
                                for (type in info.supportedTypes) {
                                    if (type.equals(mimeType, ignoreCase = true)) {
                                        return result.success(true)
                                    }
                                }
                            }
                        }
                        // Reached only after no encoder matched the type.
                        supported = false
                    }
                } else {
                    supported = false
                }
                return result.success(supported)
            }
            "getAmplitude" -> {
                // amp is read by position: index 0 becomes current and index 1 becomes max; with
                // no inner recorder the answer is null.
                val innerRecorder = aRecorder.recorder
                if (innerRecorder != null) {
                    val amp = innerRecorder.getAmplitude()
                    return result.success(
                        hashMapOf(
                            "current" to amp[0],
                            "max" to amp[1]
                        )
                    )
                }
                return result.success(null)
            }
            // Recording
            "isRecording" -> {
                // A session without an inner recorder reports false for both isRecording and
                // isPaused.
                return result.success(aRecorder.recorder?.isRecording() ?: false)
            }
            "isPaused" -> {
                return result.success(aRecorder.recorder?.isPaused() ?: false)
            }
            "start" -> {
                // result is handed to the session's start rather than answered here.
                aRecorder.start(buildConfig(call, context), result)
            }
            "startStream" -> {
                val config = buildConfig(call, context)
                // Streaming is refused for legacy configs, and the exception propagates out of
                // onMethodCall.
                if (config.isLegacy) {
                    throw Exception("Cannot stream audio while using the legacy recorder")
                }
                // Same start call as plain start; the legacy check is the only difference on this
                // path.
                aRecorder.start(config, result)
            }
            "stop" -> {
                try {
                    val innerRecorder = aRecorder.recorder
                    if (innerRecorder == null) {
                        result.success(null)
                    } else {
                        // result goes to the inner recorder's stop wrapped in ResultForwarder;
                        // cleanup in finally runs as soon as stop returns or throws.
                        innerRecorder.stop(ResultForwarder(2, result))
                    }
                } catch (e: Exception) {
                    result.error("record", e.message, e.cause)
                } finally {
                    aRecorder.cleanup()
                }
            }
            "pause" -> {
                try {
                    // With no inner recorder, pause, resume and cancel do nothing and still answer
                    // success.
                    aRecorder.recorder?.pause()
                    result.success(null)
                } catch (e: Exception) {
                    result.error("record", e.message, e.cause)
                }
            }
            "resume" -> {
                try {
                    aRecorder.recorder?.resume()
                    result.success(null)
                } catch (e: Exception) {
                    result.error("record", e.message, e.cause)
                }
            }
            "cancel" -> {
                try {
                    aRecorder.recorder?.cancel()
                    result.success(null)
                } catch (e: Exception) {
                    result.error("record", e.message, e.cause)
                }
                // reset runs after cancel whether it succeeded or failed, because the catch does
                // not return.
                aRecorder.reset()
            }
            // Clean up
            "dispose" -> {
                disposeRecorder(aRecorder, recorderId, result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * A failing release is swallowed so reset, cleanup and dropping the recorder still happen;
     * both sinks are then ended and cleared, the id is removed from the recorder map in extra, and
     * result, when given, gets success.
     */
    fun disposeRecorder(aRecorder: RecorderSession, recorderId: String,
                        result: CallResult?) {
        try {
            aRecorder.recorder?.release()
        } catch (ignored: Exception) {
        } finally {
            aRecorder.reset()
            aRecorder.cleanup()
            aRecorder.recorder = null
        }

        aRecorder.eventSink?.endOfStream(null)
        aRecorder.eventSink = null
        aRecorder.stateSink?.endOfStream(null)
        aRecorder.stateSink = null

        (extra as ConcurrentHashMap<String, *>).remove(recorderId)
        // A null result skips the answer, so this can run without a pending call.
        result?.success(null)
    }
}
