/*
 * Tests GattServerSession with BluetoothGattServer shadowed by RecordingGattServer, which records
 * added services and notifications. Each test starts with the session open and reader connected.
 * event() calls the server callback as the stack would and then idles the main looper, which runs
 * the host's posted work, so the assertions see its effects. The listener records states and ended
 * sessions, and answers each write with whatever response holds.
 */
package ble.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.Looper
import com.assaabloy.mobilekeys.api.ble.SessionState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingGattServer::class])
class GattServerSessionTest {
    private val states = mutableListOf<SessionState>()
    private val ended = mutableListOf<Pair<String, SessionState>>()
    private var response: ByteArray? = null
    private val listener = object : SessionListener {
        override fun onStateChanged(state: SessionState) { states += state }
        override fun onSessionEnded(connectionInfo: ConnectionInfo, state: SessionState) { ended += connectionInfo.address() to state }
        override fun onDataReceived(address: String, data: ByteArray): ByteArray? = response
    }
    private val specs = object : ServiceSpecReader {
        override fun serviceIds() = listOf(1, 2)
        // %04x writes the id as four hex digits, so id 1 gives
        // 00000001-0000-1000-8000-00805f9b34fb.
        override fun serviceUuidTemplate() = "0000%04x-0000-1000-8000-00805f9b34fb"
        override fun characteristicUuidTemplate() = "0001%04x-0000-1000-8000-00805f9b34fb"
        override fun descriptorUuid() = "00002902-0000-1000-8000-00805f9b34fb"
    }
    private val host = BluetoothHost(Looper.getMainLooper())
    private val session = GattServerSession(host, RuntimeEnvironment.getApplication(), listener, specs)
    private val reader = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
    private val other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")
    private lateinit var server: RecordingGattServer

    @Before
    fun openAndConnect() {
        assertTrue(session.open())
        // addService sets latest, so this is the server the open just made.
        server = RecordingGattServer.latest
        connect(reader)
    }

    private fun service(): BluetoothGattService = server.added[0]
    private fun descriptor() = service().characteristics[0].descriptors[0]

    private fun event(action: (android.bluetooth.BluetoothGattServerCallback) -> Unit) {
        action(server.gattServerCallback)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun connect(device: BluetoothDevice) =
        event { it.onConnectionStateChange(device, 0, BluetoothProfile.STATE_CONNECTED) }

    private fun writeDescriptor(value: ByteArray) =
        event { it.onDescriptorWriteRequest(reader, 1, descriptor(), false, true, 0, value) }

    private fun write(data: ByteArray) =
        event { it.onCharacteristicWriteRequest(reader, 2, service().characteristics[0], false, false, 0, data) }

    @Test
    fun opensAPrimaryServicePerIdAndClosesTheStore() {
        // Two ids give two primary services, each with the descriptor from specs.
        assertEquals(2, server.added.size)
        for (service in server.added) {
            assertEquals(BluetoothGattService.SERVICE_TYPE_PRIMARY, service.type)
            assertEquals(specs.descriptorUuid(), service.characteristics[0].descriptors[0].uuid.toString())
        }
        session.close()
        assertTrue(server.isClosed)
        // After close the store accepts no device.
        assertFalse(session.sessionStore().acceptsDevice(reader.address))

        assertTrue(session.open())
        server = RecordingGattServer.latest
        // A reopened server must take a new device, although reader never disconnected from the
        // old one.
        connect(other)
        assertFalse(server.isConnectionCancelled(other))
    }

    /**
     * The timeout fails the test if open keeps waiting for a service-added callback that a
     * rejecting server never sends.
     */
    @Test(timeout = 10_000)
    fun aRejectedServiceFailsTheOpenAndClosesTheServer() {
        session.close()
        RecordingGattServer.rejects = true
        try {
            assertFalse(session.open())
            assertTrue(RecordingGattServer.latest.isClosed)
        } finally {
            // rejects is shared by all instances, so it is reset even if an assertion fails.
            RecordingGattServer.rejects = false
        }
    }

    @Test
    fun acceptsOneReaderAndRefusesASecondWhileItIsConnected() {
        // The connect in setup reported CONNECTED, once.
        assertEquals(listOf(SessionState.CONNECTED), states)
        connect(other)
        // While reader is connected, a second device is refused by cancelling its connection.
        assertTrue(server.isConnectionCancelled(other))
        assertFalse(server.isConnectionCancelled(reader))
    }

    @Test
    fun notifiesOnlyTheSubscribedReader() {
        writeDescriptor(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        assertEquals(SessionState.SUBSCRIBED, states.last())
        // The descriptor write asked for a reply, so exactly one was sent.
        assertEquals(1, server.responses.size)
        // Only the subscribed reader's address can be notified, and after unsubscribing not even
        // that.
        assertFalse(session.sendNotification(other.address, byteArrayOf(1)))
        assertTrue(session.sendNotification(reader.address, byteArrayOf(1)))
        writeDescriptor(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)
        assertEquals(SessionState.UNSUBSCRIBED, states.last())
        assertFalse(session.sendNotification(reader.address, byteArrayOf(1)))
    }

    @Test
    fun sendsTheResponseInPartsOfTheMtuOnePerNotificationSent() {
        writeDescriptor(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        // At the default MTU of 23, 45 bytes split into parts of 20, 20 and 5.
        response = ByteArray(45) { it.toByte() }
        write(byteArrayOf(9))
        // The write sends the first part and reports TRANSMIT; each onNotificationSent sends the
        // next part, so two of them complete the three.
        assertEquals(SessionState.TRANSMIT, states.last())
        event { it.onNotificationSent(reader, 0) }
        event { it.onNotificationSent(reader, 0) }
        assertEquals(listOf(20, 20, 5), server.notifications.map { it.size })
        assertArrayEquals(response, server.notifications.reduce { a, b -> a + b })
        // A third onNotificationSent finds nothing queued and reports RECEIVE.
        event { it.onNotificationSent(reader, 0) }
        assertEquals(SessionState.RECEIVE, states.last())

        // At mtu 100 a part holds 97 bytes, so the 45-byte response fits in one notification.
        event { it.onMtuChanged(reader, 100) }
        write(byteArrayOf(9))
        assertEquals(45, server.notifications.last().size)

        // After reopening, the reconnected reader is expected back at the default MTU, so parts
        // are 20 bytes again.
        session.close()
        session.open()
        server = RecordingGattServer.latest
        connect(reader)
        writeDescriptor(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        write(byteArrayOf(9))
        assertEquals(20, server.notifications.last().size)
    }

    @Test
    fun aTimeoutEndsTheSessionAndOpensTheServerAgain() {
        // The session is the timer's listener, so after 1000 ms it gets onTimeout(true).
        ConnectionTimer(host, 1000).start(session)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // A timeout ends reader's session as TIMEOUT, cancels its connection, closes the server
        // and opens a fresh one that accepts devices.
        assertEquals(listOf(reader.address to SessionState.TIMEOUT), ended)
        assertEquals(SessionState.DISCONNECTED, states.last())
        assertTrue(server.isConnectionCancelled(reader) && server.isClosed)
        assertNotSame(server, RecordingGattServer.latest)
        assertTrue(session.sessionStore().acceptsDevice(reader.address))
    }

    @Test
    fun aDisconnectEndsTheSessionWithItsLastState() {
        writeDescriptor(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        event { it.onConnectionStateChange(reader, 0, BluetoothProfile.STATE_DISCONNECTED) }
        // A disconnect ends the session with the last state reported, here SUBSCRIBED.
        assertEquals(listOf(reader.address to SessionState.SUBSCRIBED), ended)
        assertEquals(SessionState.DISCONNECTED, states.last())
    }
}
