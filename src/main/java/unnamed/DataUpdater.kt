/*
 * Applies a transform to the held data under a mutex while initialization is still open; a changed
 * value is persisted through the coordinator before the holder is updated, and the current value
 * is returned.
 */
package unnamed

import kotlinx.coroutines.sync.Mutex

class DataUpdater(
    @JvmField val mutex: Mutex,
    @JvmField val store: StoreState,
    @JvmField val holder: DataHolder,
    @JvmField val coordinator: DataCoordinator,
) {
    suspend fun updateData(
        transform: DataTransform
    ): Any? {
        this.mutex.lock()
        try {
            check(!this.store.initialized) {
                "InitializerApi.updateData should not be called after initialization is complete."
            }
            val newData = transform(holder.value)
            if (newData != holder.value) {
                coordinator.persist(newData, false)
                holder.value = newData
            }
            return holder.value
        } finally {
            this.mutex.unlock(null)
        }
    }
}
