// Stand-in for the engine's binary messenger: the engine is a host that isn't rebuilt here. It
// keeps one handler per channel and delivers each send to it, as the engine's other side would.
package io.flutter.embedding.engine

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import unnamed.Messenger
import unnamed.TaskQueue

/**
 * Routes each send to its channel's handler; a handler set on a queue not made by
 * makeBackgroundTaskQueue gets no executor, so its sends run on the sending thread.
 */
class EngineMessenger : Messenger {
    private class Entry(val handler: Messenger.BinaryMessageHandler, val queue: ExecutorService?)

    private val handlers = ConcurrentHashMap<String, Entry>()
    private val queues = ConcurrentHashMap<TaskQueue, ExecutorService>()

    /** Each queue runs its handlers on one background thread. */
    fun makeBackgroundTaskQueue(): TaskQueue {
        val queue = TaskQueue()
        queues[queue] = Executors.newSingleThreadExecutor { Thread(it, "task-queue").apply { isDaemon = true } }
        return queue
    }

    override fun send(channel: String?, message: ByteBuffer?, callback: Messenger.BinaryReply?) {
        // A channel with no handler answers null; a null callback gets no reply.
        val entry = handlers[channel!!] ?: return callback?.reply(null) ?: Unit
        val delivery = Runnable { entry.handler.onMessage(message) { callback?.reply(it) } }
        entry.queue?.execute(delivery) ?: delivery.run()
    }

    override fun setMessageHandler(channel: String?, handler: Messenger.BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel!!) else handlers[channel!!] = Entry(handler, null)
    }

    override fun setMessageHandlerOnQueue(channel: String?, handler: Messenger.BinaryMessageHandler?, queue: TaskQueue) {
        if (handler == null) handlers.remove(channel!!) else handlers[channel!!] = Entry(handler, queues[queue])
    }
}
