/*
 * Defines the message layer the recorder talks over: method calls with argument maps, their three
 * kinds of answer, a binary messenger, and a codec that turns Serializable values into byte
 * buffers by Java object serialization. The adapters join the typed and binary levels. An incoming
 * ByteBuffer is decoded with the codec held in the channel's target, handed to a typed handler,
 * and the handler's answer is encoded back. A binary reply is decoded before it reaches a typed
 * Reply. EventSink sends events over a channel, with a null message marking the end of the stream.
 */
package unnamed

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.OutputStream
import java.io.Serializable
import java.nio.ByteBuffer

interface CallHandler {
    fun onMethodCall(call: Call, result: CallResult)
}

class Call(val method: String, val arguments: Map<String, Any?>?) : Serializable {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments?.get(key) as T?
}

interface CallResult {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}

interface Messenger {
    fun send(channel: String?, message: ByteBuffer?, callback: BinaryReply?)
    fun setMessageHandler(channel: String?, handler: BinaryMessageHandler?)
    fun setMessageHandlerOnQueue(channel: String?, handler: BinaryMessageHandler?, queue: TaskQueue)

    fun interface BinaryReply { fun reply(reply: ByteBuffer?) }

    fun interface BinaryMessageHandler { fun onMessage(message: ByteBuffer?, reply: BinaryReply) }
}

interface Codec {
    fun encodeMessage(message: Serializable?): ByteBuffer?
    fun decodeMessage(message: ByteBuffer?): Serializable?
}

/** Java object serialization; null stays null. */
object ObjectCodec : Codec {
    override fun encodeMessage(message: Serializable?): ByteBuffer? =
        message?.let { ByteBuffer.wrap(ByteArrayOutputStream().also { out -> TaskQueue.writeTo(it, out) }.toByteArray()) }

    override fun decodeMessage(message: ByteBuffer?): Serializable? {
        if (message == null) return null
        // Only the remaining bytes are read, so a buffer that has already been partly read is
        // decoded from its position. The get then advances the position to the limit.
        val bytes = ByteArray(message.remaining())
        message.get(bytes)
        return ObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() as Serializable? }
    }
}

/** The messenger's handle for a queue that handlers run on. */
class TaskQueue {
    companion object {
        fun writeTo(data: Any?, output: OutputStream) {
            // Each call opens a new ObjectOutputStream, which writes its own stream header.
            // Closing it also closes output.
            ObjectOutputStream(output).use { it.writeObject(data) }
        }
    }
}

fun interface Reply { fun reply(reply: Serializable?) }

fun interface MessageHandler { fun onMessage(message: Serializable?, reply: Reply) }

class ReplyAdapter(val index: Int, val channel: AudioRecorderPlugin, val reply: Reply) : Messenger.BinaryReply {
    override fun reply(reply: ByteBuffer?) {
        // Decodes with the codec held in the channel's target before handing the value on. A
        // target that is not a Codec makes the cast throw.
        this.reply.reply((channel.target as Codec).decodeMessage(reply))
    }
}

class HandlerAdapter(val channel: AudioRecorderPlugin, val handler: MessageHandler, val index: Int, val flag: Boolean) :
    Messenger.BinaryMessageHandler {
    override fun onMessage(message: ByteBuffer?, reply: Messenger.BinaryReply) {
        val codec = channel.target as Codec
        // The lambda is the typed reply: the handler's answer is encoded with the same codec
        // before the binary reply gets it, so both directions use one codec.
        handler.onMessage(codec.decodeMessage(message)) { reply.reply(codec.encodeMessage(it)) }
    }
}

/** Sends events on one channel; the end of the stream is a null message. */
class EventSink(val channel: AudioRecorderPlugin) {
    /**
     * An event goes out with no reply callback.
     */
    fun success(event: Serializable?) = channel.send(event, null)

    /**
     * Sends a null message, which listeners take as the end of the stream. The reply, if given,
     * receives the answer.
     */
    fun endOfStream(reply: Reply?) = channel.send(null, reply)
}
