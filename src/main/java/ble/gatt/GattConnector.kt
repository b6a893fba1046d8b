/*
 * Opens a GATT connection to a BLE device through the platform's connectGatt, then calls a
 * no-argument method on the returned BluetoothGatt by reflection before handing it back to the
 * caller. In this class, closeGatt returns false without closing anything, the service-discovery
 * callback does nothing, and the error hook ignores the status.
 */
package ble.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context

import com.assaabloy.mobilekeys.api.ble.util.UuidPair

import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class GattConnector(context: Context,
                         host: BluetoothHost,
                         uuids: Map<Int, UuidPair>,
                         handler: GattHandler,
                         connectionTimer: ConnectionTimer,
                         listener: ConnectionTimer.Listener)
    : GattClientBase(context, host, uuids, handler, connectionTimer, listener) {

    private val logger: Logger = LoggerFactory.getLogger(GattConnector::class.java)

    // Looks up a no-argument method on the gatt object by name and calls it reflectively
    private fun invokeGattMethod(gatt: BluetoothGatt) {
        // The method name is three characters, each built by XORing a XorMask or XorSalt value
        // with a constant and then joined by StringDecoder.decode.
        val methodName = StringDecoder.decode("",
                (XorMask.value() xor 0xf5012906L.toInt()).toChar(),
                (XorSalt.value() xor 0x55f0d556).toChar(),
                (XorMask.value() xor 0xf5012994L.toInt()).toChar())
        // Any reflection failure, such as the method not existing, is swallowed, so connect still
        // returns the gatt.
        try {
            gatt.javaClass.getMethod(methodName).invoke(gatt)
        } catch (e: Exception) {
            // ignore
        }
    }

    override fun connect(device: BluetoothDevice, gattCallback: GattCallback): BluetoothGatt {
        // connectGatt returns without waiting; connection progress arrives through gattCallback,
        // and the autoConnect flag comes from the base class's connectOptions.
        val gatt: BluetoothGatt = device.connectGatt(context, connectOptions.autoConnect(),
                gattCallback)

        invokeGattMethod(gatt)

        return gatt
    }

    override fun closeGatt(gatt: BluetoothGatt): Boolean {
        return false
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) { }

    override fun onError(status: Int) {
        StringDecoder.decode("",
                (XorSalt.value() xor 0x55f0d55f).toChar(),
                (XorSalt.value() xor 0x55f0d5a3).toChar(),
                (XorSalt.value() xor 0x55f0d5a0).toChar())
    }
}
