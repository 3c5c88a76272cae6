/*
 * Writes data through TaskQueue.writeTo into the output file, then syncs the descriptor to disk
 * before closing; closed scopes throw.
 */
package unnamed

import java.io.File
import java.io.FileOutputStream

class FileSink(outputFile: File) : FileSinkBase(outputFile) {
    suspend fun writeData(data: Any?) {
        if (closed.get()) {
            error("This scope has already been closed.")
        }
        FileOutputStream(outputFile).use { fos ->
            TaskQueue.writeTo(data, NonClosingOutputStream(fos))
            fos.fd.sync()
        }
    }
}
