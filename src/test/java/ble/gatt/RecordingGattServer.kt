/*
 * Keeps the added services and the notified values per server instance, while latest and rejects
 * in the companion are shared by every instance.
 */
package ble.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothGattServer

/** Test shadow: reports each added service as Bluetooth's stack does, or rejects it, and records the notifications. */
@Implements(BluetoothGattServer::class)
class RecordingGattServer : ShadowBluetoothGattServer() {
    val added = mutableListOf<BluetoothGattService>()
    val notifications = mutableListOf<ByteArray>()

    @Implementation
    override fun addService(service: BluetoothGattService): Boolean {
        // latest is set before the rejection check, so a test can still reach a server that
        // refused.
        latest = this
        if (rejects) return false
        added += service
        super.addService(service)
        // The callback runs synchronously inside addService, so anyone waiting on it is released
        // before addService returns.
        gattServerCallback.onServiceAdded(BluetoothGatt.GATT_SUCCESS, service)
        return true
    }

    @Implementation
    @Suppress("DEPRECATION")
    fun notifyCharacteristicChanged(device: BluetoothDevice, characteristic: BluetoothGattCharacteristic, confirm: Boolean): Boolean {
        // Records the value the characteristic holds at the call and reports success.
        notifications += characteristic.value
        return true
    }

    companion object {
        lateinit var latest: RecordingGattServer
        var rejects = false
    }
}
