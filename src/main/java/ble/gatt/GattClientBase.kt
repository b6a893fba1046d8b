/*
 * Runs one client connection on the host thread: open starts the timeout and connects, and a
 * successful connection triggers service discovery. Discovery subscribes to each listed
 * characteristic the peer has, and each notification then goes to the handler under its map key.
 * Here the timer is cancelled only by successful discovery or by close, so a peer that stalls
 * before that leads to onTimeout. Subclasses supply connect and close and react to errors and
 * discovery.
 */
package ble.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context

import com.assaabloy.mobilekeys.api.ble.util.UuidPair

import java.util.UUID

abstract class GattClientBase(
    protected val context: Context,
    private val host: BluetoothHost,
    private val uuids: Map<Int, UuidPair>,
    private val handler: GattHandler,
    private val connectionTimer: ConnectionTimer,
    private val listener: ConnectionTimer.Listener
) {
    protected var connectOptions = ConnectOptions()
    private var gatt: BluetoothGatt? = null

    fun open(device: BluetoothDevice) {
        connectionTimer.start(listener)
        gatt = connect(device, GattCallback(host, this))
    }

    fun close() {
        connectionTimer.cancel()
        // closeGatt may take over closing; if it returns false the gatt is closed here, and
        // clearing it makes a repeat close only cancel the timer.
        gatt?.let { if (!closeGatt(it)) it.close() }
        gatt = null
    }

    protected abstract fun connect(device: BluetoothDevice, gattCallback: GattCallback): BluetoothGatt
    protected abstract fun closeGatt(gatt: BluetoothGatt): Boolean
    protected abstract fun onServicesDiscovered(gatt: BluetoothGatt, status: Int)
    protected abstract fun onError(status: Int)

    internal fun connectionStateChanged(gatt: BluetoothGatt, status: Int, newState: Int) {
        // Status wins: an error reaches onError whatever newState is, and the timer is not
        // cancelled; other states are ignored.
        when {
            status != BluetoothGatt.GATT_SUCCESS -> onError(status)
            newState == BluetoothProfile.STATE_CONNECTED -> gatt.discoverServices()
            newState == BluetoothProfile.STATE_DISCONNECTED -> close()
        }
    }

    internal fun servicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (status != BluetoothGatt.GATT_SUCCESS) {
            onError(status)
            return
        }
        connectionTimer.cancel()
        for (pair in uuids.values) {
            // Services or characteristics the peer lacks are skipped.
            val characteristic = gatt.getService(pair.serviceUuid)?.getCharacteristic(pair.characteristicUuid) ?: continue
            gatt.setCharacteristicNotification(characteristic, true)
            characteristic.getDescriptor(CLIENT_CONFIG)?.let {
                it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(it)
            }
        }
        onServicesDiscovered(gatt, status)
    }

    internal fun characteristicChanged(characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        // The first entry with a matching characteristic UUID supplies the id; notifications from
        // unlisted characteristics are dropped.
        uuids.entries.find { it.value.characteristicUuid == characteristic.uuid }
            ?.let { handler.handle(it.key, value) }
    }

    companion object {
        private val CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
