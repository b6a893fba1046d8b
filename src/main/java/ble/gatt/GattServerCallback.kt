/*
 * Turns Bluetooth's server callbacks into GattServerSession calls that run on the host thread,
 * with service-added releasing a semaphore directly instead. Write requests are answered at once
 * on the callback thread, echoing the written value, while the session sees the write later on the
 * host. Responses need the server handed to attachServer; before that they are skipped.
 */
package ble.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile

class GattServerCallback(
    private val host: BluetoothHost,
    private val session: GattServerSession,
    private val semaphoreCallback: SemaphoreCallback
) : BluetoothGattServerCallback() {

    private var server: BluetoothGattServer? = null

    fun attachServer(server: BluetoothGattServer) {
        this.server = server
    }

    // Not through the host: open() waits for it, perhaps on the host's thread.
    override fun onServiceAdded(status: Int, service: BluetoothGattService) {
        // The status is not checked: each call releases one permit.
        semaphoreCallback.onServiceAdded()
    }

    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
        // States other than connected and disconnected are ignored.
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> host.post { session.connect(device) }
            BluetoothProfile.STATE_DISCONNECTED -> host.post { session.onDisconnected(device) }
        }
    }

    override fun onDescriptorWriteRequest(
        device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
        preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
    ) {
        // Other values, such as ENABLE_INDICATION_VALUE, neither subscribe nor unsubscribe, yet
        // are still answered.
        if (value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            host.post { session.onSubscribe(device, descriptor) }
        } else if (value.contentEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            host.post { session.onUnsubscribe(device) }
        }
        respond(device, requestId, responseNeeded, offset, value)
    }

    override fun onCharacteristicWriteRequest(
        device: BluetoothDevice, requestId: Int, characteristic: BluetoothGattCharacteristic,
        preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray
    ) {
        // The reply below goes out before the posted handler runs, so the peer's write is
        // acknowledged before the session sees it.
        host.post { session.onDataReceived(device, value) }
        respond(device, requestId, responseNeeded, offset, value)
    }

    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
        host.post { session.onNotificationSent(device) }
    }

    override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
        host.post { session.onMtuChanged(device, mtu) }
    }

    private fun respond(device: BluetoothDevice, requestId: Int, responseNeeded: Boolean, offset: Int, value: ByteArray) {
        if (responseNeeded) {
            // Replies with GATT_SUCCESS and the request's own offset and value.
            server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
        }
    }
}
