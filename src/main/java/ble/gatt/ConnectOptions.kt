/*
 * Carries connection choices; autoConnect is false unless set.
 */
package ble.gatt

class ConnectOptions(private val autoConnect: Boolean = false) {
    fun autoConnect(): Boolean = autoConnect
}
