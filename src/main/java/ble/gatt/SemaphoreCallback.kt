/*
 * Releases one permit per added service, so a thread waiting on the semaphore can continue.
 */
package ble.gatt

import java.util.concurrent.Semaphore

class SemaphoreCallback(private val semaphore: Semaphore) {
    fun onServiceAdded() {
        semaphore.release()
    }
}
