/*
 * Passes Bluetooth's client callbacks, which arrive on the stack's threads, to GattClientBase by
 * posting each one to the host, so all handling runs on the host thread in the order posted.
 */
package ble.gatt

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic

class GattCallback(private val host: BluetoothHost, private val client: GattClientBase) : BluetoothGattCallback() {

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        host.post { client.connectionStateChanged(gatt, status, newState) }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        host.post { client.servicesDiscovered(gatt, status) }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        host.post { client.characteristicChanged(characteristic, value) }
    }

    /**
     * Platforms before SDK 33 call this overload; it reads the value at once and forwards to the
     * newer overload, so both paths post the same way.
     */
    @Deprecated("Before SDK 33")
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        onCharacteristicChanged(gatt, characteristic, characteristic.value)
    }
}
