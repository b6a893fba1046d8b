/*
 * Shares one listener among per-address SessionRecords, forwards session events to it, and tracks
 * whether the server is open.
 */
package ble.gatt

import com.assaabloy.mobilekeys.api.ble.SessionState

class SessionStore(private val listener: SessionListener) {
    private val records = HashMap<String, SessionRecord>()
    private var serverOpen = false

    fun onServerOpened() {
        serverOpen = true
    }

    fun onServerClosed() {
        serverOpen = false
    }

    /**
     * True between onServerOpened and onServerClosed, whatever the address.
     */
    fun acceptsDevice(address: String): Boolean = serverOpen

    /**
     * One record per address, made on first use and reused afterwards.
     */
    fun recordFor(connectionInfo: ConnectionInfo): SessionRecord =
        records.getOrPut(connectionInfo.address()) { SessionRecord(connectionInfo.address(), listener) }

    fun onSessionEnded(connectionInfo: ConnectionInfo, state: SessionState) {
        listener.onSessionEnded(connectionInfo, state)
    }

    fun onStateChanged(state: SessionState) {
        listener.onStateChanged(state)
    }
}
