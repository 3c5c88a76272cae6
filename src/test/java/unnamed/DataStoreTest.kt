/*
 * Tests the file-backed store through a loader assembled from a CompletionSignal, a Mutex, the
 * coordinator and one init task. They check that runOnce runs the tasks once, persists and caches
 * the result, and retries after a failure, and that FileSink refuses writes once closed. Each test
 * gets a fresh temporary directory, so the data file starts absent.
 */
package unnamed

import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DataStoreTest {
    private val file = File(Files.createTempDirectory("store").toFile(), "data")
    private val coordinator = DataCoordinator(file)

    /**
     * Reads straight from the file, bypassing the cache.
     */
    private fun stored() = (DataCoordinator.readState(coordinator, false) as CacheState).data

    /**
     * Runs a suspending block and expects IllegalStateException, which error() and updates after
     * initialization both throw.
     */
    private fun <T> fails(block: suspend () -> T) = assertThrows(IllegalStateException::class.java) { runBlocking { block() } }

    /** The loader as the program joins it: signal, lock, coordinator and init tasks. */
    private fun loader(task: suspend (DataUpdater) -> Unit) = AudioRecorderPlugin().apply {
        host = CompletionSignal()
        name = Mutex()
        target = coordinator
        extra = listOf(task)
    }

    @Test
    fun runOnceRunsTheInitTasksOnceAndCachesTheStoredState() = runBlocking<Unit> {
        val updaters = ArrayList<DataUpdater>()
        val loader = loader {
            updaters.add(it)
            // Unchanged data writes nothing.
            it.updateData { data -> data }
            assertEquals(false, file.exists())
            // null counts as 0, so the first real update stores 1.
            it.updateData { data -> (data as Int? ?: 0) + 1 }
        }
        loader.runOnce()
        // The second call does not rerun the task, so updaters holds one entry.
        loader.runOnce()
        assertEquals(1, updaters.size)
        // The cache and the file agree after loading.
        assertEquals(listOf(1, 1), listOf(coordinator.cache.state!!.data, stored()))
        // After initialization an update throws.
        fails { updaters[0].updateData { 2 } }
    }

    @Test
    fun aFailedLoadRunsAgainOnTheNextCall() = runBlocking<Unit> {
        var runs = 0
        // The first run throws and the second returns normally.
        val loader = loader { if (++runs == 1) error("disk gone") }
        fails { loader.runOnce() }
        loader.runOnce()
        // A failure leaves the loader unfinished, so the next call runs the task again.
        assertEquals(2, runs)
    }

    @Test
    fun writeDataWritesTheFileUntilTheSinkIsClosed() = runBlocking<Unit> {
        val sink = FileSink(file)
        sink.writeData(arrayListOf("a", 1))
        // The write is on disk at once, readable through ObjectCodec.
        assertEquals(listOf("a", 1), stored())
        sink.close()
        fails { sink.writeData("b") }
    }
}
