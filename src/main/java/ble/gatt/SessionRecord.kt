/*
 * Queues one device's listener response in parts sized to the MTU, which pendingResponse hands out
 * one at a time.
 */
package ble.gatt

class SessionRecord(private val address: String, private val listener: SessionListener) {
    private val parts = ArrayDeque<ByteArray>()
    private var mtu = DEFAULT_MTU

    fun accepts(connectionInfo: ConnectionInfo): Boolean = connectionInfo.address() == address

    fun setMtu(mtu: Int) {
        this.mtu = mtu
    }

    fun prepareReceive() {
        parts.clear()
    }

    fun receive(data: ByteArray) {
        val response = listener.onDataReceived(address, data) ?: return
        // Each part carries mtu - 3 bytes: at the default 23, a 45-byte response queues 20, 20 and
        // 5; an mtu of 3 or less makes step throw.
        val size = mtu - 3
        for (start in response.indices step size) {
            parts.addLast(response.copyOfRange(start, minOf(start + size, response.size)))
        }
    }

    fun hasPendingResponse(): Boolean = parts.isNotEmpty()

    /**
     * Throws when empty, so check hasPendingResponse first.
     */
    fun pendingResponse(): ByteArray = parts.removeFirst()

    fun reset() {
        parts.clear()
        mtu = DEFAULT_MTU
    }

    companion object {
        private const val DEFAULT_MTU = 23
    }
}
