/*
 * Keeps a value persisted in one file, with a versioned in-memory cache. DataCoordinator.persist
 * writes through a FileSink, stamps the data with the next version and offers it to the cache,
 * which keeps only the newest version. readState decodes the file with ObjectCodec and pairs it
 * with the current version. LoadBlock runs under ProcessLock's file lock. It reads the stored
 * state, runs the owner's init tasks with a DataUpdater over it, marks the store initialized, and
 * reads the state again. CompletionSignal moves from PendingState to a value by compare-and-set.
 */
package unnamed

import java.io.File
import java.io.FilterOutputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlinx.coroutines.sync.Mutex

typealias DataTransform = suspend (Any?) -> Any?

/** The state of a signal that is not yet complete. */
object PendingState

open class SignalBase {
    /**
     * Starts as PendingState. STATE updates it atomically across threads.
     */
    @Volatile var state: Any? = PendingState

    companion object {
        /**
         * A field updater on state lets compareAndSet work on the volatile field without an atomic
         * wrapper object per instance.
         */
        val STATE: AtomicReferenceFieldUpdater<SignalBase, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(SignalBase::class.java, Any::class.java, "state")
    }
}

class CompletionSignal : SignalBase() {
    /**
     * Returns true only while state is still PendingState. Once state holds a value, calls return
     * false and leave that value in place.
     */
    fun complete(value: Any?): Boolean = STATE.compareAndSet(this, PendingState, value)
}

open class FileSinkBase(val outputFile: File) {
    val closed = AtomicBoolean(false)

    /**
     * Only sets the flag and does not touch the file. The tests expect writeData to throw
     * IllegalStateException once the flag is set.
     */
    fun close() = closed.set(true)
}

/** Writes through; close only flushes, so the caller closes the stream itself. */
class NonClosingOutputStream(out: OutputStream) : FilterOutputStream(out) {
    /**
     * Forwards the whole slice in one call, where FilterOutputStream's default would write byte by
     * byte.
     */
    override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)

    /**
     * Flushes but leaves out open, so wrapping this stream in use does not close the caller's
     * stream.
     */
    override fun close() = flush()
}

/**
 * Data with the version it was stamped with; a higher version is newer.
 */
class CacheState(val data: Any?, val version: Int)

class StoreState {
    @Volatile var initialized = false
}

class DataHolder(var value: Any?)

/** The store over one file, with the cache of its last known state. */
class DataCoordinator(val file: File) {
    /**
     * Counts persists, and readState pairs the file's data with its current value.
     */
    private val version = AtomicInteger()

    val cache = Cache()

    class Cache {
        @Volatile var state: CacheState? = null

        /** Keeps the newer of the cached state and the given one. */
        @Synchronized
        fun tryUpdate(state: CacheState) {
            val cached = this.state
            // Only a strictly newer version replaces the cached state. With version 3 cached,
            // another 3 is ignored and a 4 replaces it. Being synchronized, concurrent offers
            // cannot overwrite a newer state with an older one.
            if (cached == null || cached.version < state.version) this.state = state
        }
    }

    /** An exclusive lock on a file beside the data file. */
    class ProcessLock(private val lockFile: File) {
        /**
         * Holds an exclusive FileChannel lock for the whole block. channel.lock() waits until
         * other holders, including other processes, let go. The lock and the channel are both
         * closed even if block throws.
         */
        suspend fun lock(block: LoadBlock): Any? =
            RandomAccessFile(lockFile, "rw").channel.use { channel ->
                channel.lock().use { block.invoke() }
            }
    }

    /**
     * The lock file is the data file's path with ".lock" appended, so data becomes data.lock.
     */
    fun processLock() = ProcessLock(File(file.path + ".lock"))

    suspend fun persist(data: Any?, updateCache: Boolean) {
        val sink = FileSink(file)
        try {
            // The sink is closed even when the write throws. In that case no version is taken and
            // the cache stays as it was.
            sink.writeData(data)
        } finally {
            sink.close()
        }
        // The version is taken after a successful write, so each persist gets a higher number than
        // every earlier one.
        val state = CacheState(data, version.incrementAndGet())
        if (updateCache) cache.tryUpdate(state)
    }

    companion object {
        /**
         * A missing file reads as null data. The result is a CacheState although it is typed Any?,
         * so callers cast it.
         */
        fun readState(coordinator: DataCoordinator, hasLock: Boolean): Any? {
            val file = coordinator.file
            // Written by TaskQueue.writeTo, so the codec reads it back.
            val data = if (file.exists()) ObjectCodec.decodeMessage(ByteBuffer.wrap(file.readBytes())) else null
            return CacheState(data, coordinator.version.get())
        }
    }
}

/** Runs the owner's init tasks (its extra) under the process lock and reads the state again. */
class LoadBlock(val coordinator: DataCoordinator, val owner: AudioRecorderPlugin, val continuation: Continuation<Any?>?) {
    @Suppress("UNCHECKED_CAST")
    suspend fun invoke(): Any? {
        // Starts from the stored data, so the tasks see what is on disk.
        val holder = DataHolder((DataCoordinator.readState(coordinator, true) as CacheState).data)
        val store = StoreState()
        // A fresh Mutex is made per load. The updater shares store, so setting initialized after
        // the tasks makes later updates through it throw, as the tests expect.
        val updater = DataUpdater(Mutex(), store, holder, coordinator)
        // extra must be a list of suspending tasks, and they run in order. A task that throws
        // stops the rest and leaves initialized false.
        for (task in owner.extra as List<suspend (DataUpdater) -> Unit>) task(updater)
        store.initialized = true
        // The state is read again so the result includes what the tasks persisted.
        return DataCoordinator.readState(coordinator, true)
    }
}
