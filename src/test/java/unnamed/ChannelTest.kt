/*
 * Tests the channel object over the engine's messenger, along with the text and logging helpers
 * the same class provides. A channel is built from a messenger, a name, a codec and an optional
 * task queue. The tests check that a handler's answer reaches the send callback, that a null
 * handler makes sends answer null, and that a queued handler runs on the queue's thread. Others
 * cover the spans, library path and log output the helper builds from its host, name, target and
 * extra fields.
 */
package unnamed

import android.text.style.LocaleSpan
import android.text.style.TtsSpan
import android.text.style.URLSpan
import io.flutter.embedding.engine.EngineMessenger
import java.io.File
import java.util.Locale
import java.util.concurrent.SynchronousQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ChannelTest {
    private val messenger = EngineMessenger()

    @Test
    fun sendHandsTheHandlersAnswerToTheReplyAndANullHandlerClears() {
        val channel = AudioRecorderPlugin(messenger, "echo", ObjectCodec, null)
        channel.setMessageHandler { message, reply -> reply.reply(arrayListOf(message, "back")) }
        val replies = ArrayList<Any?>()
        channel.send("hi") { replies.add(it) }
        channel.setMessageHandler(null)
        channel.send("hi") { replies.add(it) }
        // The second send finds no handler and gets a null reply. Both replies are in the list
        // before the assert, so send calls back before it returns here.
        assertEquals(listOf(listOf("hi", "back"), null), replies)
    }

    @Test
    fun aHandlerOnATaskQueueRunsOnThatQueue() {
        val channel = AudioRecorderPlugin(messenger, "queued", ObjectCodec, messenger.makeBackgroundTaskQueue())
        channel.setMessageHandler { message, reply -> reply.reply("$message on ${Thread.currentThread().name}") }
        // A SynchronousQueue makes the test wait for the reply coming from the other thread.
        val answer = SynchronousQueue<Any?>()
        channel.send(42) { answer.put(it) }
        // task-queue is the name the messenger gives its background queue's thread.
        assertEquals("42 on task-queue", answer.take())
    }

    @Test
    fun toSpannableStringAddsRangeAndWholeTextSpans() {
        val helper = AudioRecorderPlugin()
        // With name unset there is no text, so the result is null.
        assertNull(helper.toSpannableString())
        helper.name = "say hello"
        // "say" is 0–3 and verbatim; "hello" is 4–9 and in French.
        helper.extra = listOf(TextAttribute(0, 3, TextAttributeType.VERBATIM), LocaleTextAttribute(4, 9, "fr"))
        helper.target = "https://example.org"
        helper.host = "en-US"
        val text = helper.toSpannableString()!!
        val spans = text.getSpans(0, 9, Any::class.java).map {
            listOf((it as? LocaleSpan)?.locale ?: (it as? URLSpan)?.url ?: (it as TtsSpan).type,
                text.getSpanStart(it), text.getSpanEnd(it))
        }
        // The range spans come first, in list order. Then target becomes a URL span and host a
        // locale span over the whole text, 0 to 9.
        assertEquals(listOf(listOf("android.type.verbatim", 0, 3), listOf(Locale.FRENCH, 4, 9),
            listOf("https://example.org", 0, 9), listOf(Locale.US, 0, 9)), spans)
    }

    @Test
    fun flutterLibraryFileIsInThePrivateLibFolder() {
        val context = RuntimeEnvironment.getApplication()
        // The library is expected in the app's private lib directory, as getDir gives it with mode
        // 0.
        assertEquals(File(context.getDir("lib", 0), "libflutter.so"), AudioRecorderPlugin().flutterLibraryFile(context))
    }

    @Test
    fun logForwardsOnlyWhileExtraIsSet() {
        val helper = AudioRecorderPlugin()
        // Logged before extra is set, so it does not appear.
        helper.log("dropped %d", 1)
        helper.extra = true
        helper.log("took %.1f ms", 2.5)
        // Messages are formatted with their arguments and logged under the flutter tag.
        assertEquals(listOf("took 2.5 ms"), ShadowLog.getLogsForTag("flutter").map { it.msg })
    }
}
