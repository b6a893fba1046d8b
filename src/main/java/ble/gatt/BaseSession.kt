/*
 * Holds what a Bluetooth session needs (the host, the context, the spec reader and one
 * SessionStore built from the listener) and leaves open, close and notifications to subclasses. As
 * a ConnectionTimer.Listener it can be handed to a ConnectionTimer.
 */
package ble.gatt

import android.bluetooth.BluetoothManager
import android.content.Context

abstract class BaseSession(
    private val host: BluetoothHost,
    private val context: Context,
    listener: SessionListener,
    private val serviceSpecs: ServiceSpecReader
) : ConnectionTimer.Listener {

    private val sessionStore = SessionStore(listener)

    fun host(): BluetoothHost = host
    fun context(): Context = context
    fun serviceSpecs(): ServiceSpecReader = serviceSpecs
    fun sessionStore(): SessionStore = sessionStore
    fun bluetoothManager(): BluetoothManager =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    /**
     * close runs first and its result is ignored, so restart returns open's result alone.
     */
    fun restart(): Boolean {
        close()
        return open()
    }

    abstract fun open(): Boolean
    abstract fun close(): Boolean
    abstract fun sendNotification(address: String, data: ByteArray): Boolean
}
