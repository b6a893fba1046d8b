/*
 * Keeps at most one timeout pending on the host thread: start drops any earlier one, and after
 * timeoutMillis calls onTimeout(true) unless cancel comes first.
 */
package ble.gatt

class ConnectionTimer(private val host: BluetoothHost, private val timeoutMillis: Long) {
    private var pending: Runnable? = null

    fun start(listener: Listener) {
        cancel()
        pending = Runnable { listener.onTimeout(true) }.also { host.postDelayed(it, timeoutMillis) }
    }

    fun cancel() {
        pending?.let { host.removeCallbacks(it) }
        pending = null
    }

    interface Listener {
        fun onTimeout(wait: Boolean)
    }
}
