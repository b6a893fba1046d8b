/*
 * Tests GattConnector on Robolectric's main looper, which also backs the host, so posted callbacks
 * run only when idle() advances it. open() connects a shadow device and gives its gatt one service
 * holding pair's characteristic, with the descriptor that subscription writes, mapped under id 7.
 * The received and timeouts fields record what the handler and the 5000 ms timer saw.
 */
package ble.gatt

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Looper
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class GattConnectorTest {
    private val pair = UuidPair(UUID.fromString("0000aa01-0000-1000-8000-00805f9b34fb"),
            UUID.fromString("0001aa01-0000-1000-8000-00805f9b34fb"))
    private val received = mutableListOf<Pair<Int, ByteArray>>()
    private var timeouts = 0
    private val host = BluetoothHost(Looper.getMainLooper())
    private val connector = GattConnector(RuntimeEnvironment.getApplication(), host, mapOf(7 to pair),
            object : GattHandler {
                override fun handle(id: Int, data: ByteArray) { received += id to data }
            },
            ConnectionTimer(host, 5000),
            object : ConnectionTimer.Listener {
                override fun onTimeout(wait: Boolean) { timeouts++ }
            })
    private val device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")

    private fun open(): BluetoothGatt {
        connector.open(device)
        // single() fails unless connecting made exactly one gatt.
        val gatt = shadowOf(device).bluetoothGatts.single()
        val characteristic = BluetoothGattCharacteristic(pair.characteristicUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        characteristic.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0))
        val service = BluetoothGattService(pair.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        shadowOf(gatt).addDiscoverableService(service)
        return gatt
    }

    /**
     * Advances the main looper by millis, running posted work and any delayed work that comes due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun connectsDiscoversAndHandsOnNotifiedValues() {
        val gatt = open()
        // Calls the gatt callback as the stack would; the test then expects discovery to have
        // written ENABLE_NOTIFICATION_VALUE to the descriptor.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        idle()
        val characteristic = gatt.getService(pair.serviceUuid).getCharacteristic(pair.characteristicUuid)
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, characteristic.descriptors[0].value)

        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, byteArrayOf(4, 2))
        // Idling 5000 ms delivers the notification and shows the timer was cancelled: had it still
        // been running, it would have fired by now.
        idle(5000)
        assertEquals(7, received.single().first)
        assertArrayEquals(byteArrayOf(4, 2), received.single().second)
        assertEquals(0, timeouts)
    }

    @Test
    fun aConnectionWithAnErrorStatusDiscoversNothing() {
        val gatt = open()
        // With a non-success status nothing may be discovered, so the gatt stays without services.
        shadowOf(gatt).gattCallback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_CONNECTED)
        idle()
        assertTrue(gatt.services.isEmpty())
    }

    @Test
    fun theTimerRunsOutWhileNothingConnects() {
        open()
        // No connection arrives, so the timer from open fires exactly once at 5000 ms.
        idle(5000)
        assertEquals(1, timeouts)
    }

    @Test
    fun closeLeavesTheGattClosed() {
        val gatt = open()
        // close must close the gatt even when nothing connected.
        connector.close()
        assertTrue(shadowOf(gatt).isClosed)
    }
}
