package ble.gatt

import com.assaabloy.mobilekeys.api.ble.SessionState

interface SessionListener {
    fun onStateChanged(state: SessionState)
    fun onSessionEnded(connectionInfo: ConnectionInfo, state: SessionState)
    /** Returns the response to send back, or null. */
    fun onDataReceived(address: String, data: ByteArray): ByteArray?
}
