/*
 * Runs a BLE GATT peripheral that exposes one primary service per configured id, admits a single
 * central at a time and moves bytes between that central and a SessionRecord. open() builds and
 * registers the services, and connect() admits or cancels a device. The event methods then drive
 * the exchange: a write goes into the record, any pending response goes back as a notification,
 * and each sent notification leads to the next one until nothing is pending. All per-connection
 * state lives in connectedSession, which each event checks against its device address, and every
 * state change reaches the session store through setState. Notifications need onSubscribe to have
 * run first, because it records the UUIDs that sendNotification looks up.
 */
package ble.gatt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.content.Context

import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.common.tools.HexUtils

import java.util.UUID
import java.util.concurrent.Semaphore

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Holds at most one connected device at a time. The methods below reach host, context, service
 * specs, the Bluetooth manager and the session store through the BaseSession accessors.
 */
class GattServerSession(
    host: BluetoothHost,
    context:Context,
    listener: SessionListener,
    serviceSpecs: ServiceSpecReader
) : BaseSession(host, context, listener, serviceSpecs) {

    // Diagnostic messages below are decoded in place but never handed to the logger.
    private val logger: Logger = LoggerFactory.getLogger(GattServerSession::class.java)

    /**
     * The only admitted central, with its connection info and record; null when no device is
     * admitted. Each event handler compares its device address to this one and ignores events from
     * any other address.
     */
    private var connectedSession: ConnectedSession? = null
    /**
     * Used by sendNotification. These are set only in onSubscribe, from the subscribed
     * descriptor's characteristic, and cleared in close(), so they are null before the first
     * subscription.
     */
    private var serviceUuid: UUID? = null
    private var characteristicUuid: UUID? = null
    /**
     * Last state passed to setState. onDisconnected hands this value to the store, so the store
     * learns the state the session was in when it ended.
     */
    private var sessionState = SessionState.CLOSED

    /**
     * The callback given to openGattServer; cleared together with gattServer in close().
     */
    private var callback: GattServerCallback? = null
    /**
     * Non-null only between a successful open() and close(). While it is null, connect,
     * onTimeout's cancel step and sendNotification do nothing.
     */
    private var gattServer: BluetoothGattServer? = null

    /**
     * Opens the server and registers one service per id, one service at a time. Returns false if
     * no server is returned or any addService call is refused. In the refused case close() first
     * tears down the server together with any services already added.
     */
    override fun open():Boolean {
        // Starts with zero permits, so each acquire below waits for a release by the
        // SemaphoreCallback that wraps this semaphore.
        val semaphore = Semaphore(0)
        val semaphoreCallback = SemaphoreCallback(semaphore)
        val serverCallback = GattServerCallback(host(), this, semaphoreCallback)
        callback = serverCallback
        // A null return ends open() with false and stores nothing.
        val gattServer = bluetoothManager().openGattServer(context(), serverCallback)
        if (gattServer != null) {
            this.gattServer = gattServer
            StringDecoder.decodeTriple("", (KeySeed0EAA.seed() xor 0xeaac67a).toChar(), (KeySeed0EAA.seed() xor 0xeaac684).toChar(), (KeySeed9CBC.seed() xor 0x9cbc9468.toInt()).toChar()) + IntFormatter.format(gattServer.hashCode())

            // Example: ids 1 and 2 give two services, each with its own UUIDs built from the
            // templates, and two waits on the semaphore.
            val ids = serviceSpecs().serviceIds()

            for (i in ids) {
                val serviceUuid = UuidFactory.serviceUuid(
                    serviceSpecs().serviceUuidTemplate(), i
                )
                val characteristicUuid = UuidFactory.characteristicUuid(
                    serviceSpecs().characteristicUuidTemplate(), i
                )
                // Every service uses this same descriptor UUID; only the service and
                // characteristic UUIDs vary with the id.
                val descriptorUuid = UUID.fromString(
                    serviceSpecs().descriptorUuid()
                )

                StringDecoder.decodePair("", (KeySeed55F0.seed() xor 0x55f0d53d).toChar(), (KeySeed55F0.seed() xor 0x55f0d5a5).toChar()) + serviceUuid +
                        StringDecoder.decodeTriple("", (KeySeed55F0.seed() xor 0x55f0d58a).toChar(), (KeySeed0EAA.seed() xor 0xeaac65a).toChar(), (KeySeedF501.seed() xor 0xf5012996.toInt()).toChar()) + characteristicUuid +
                        StringDecoder.decodePair("", (KeySeed55F0.seed() xor 0x55f0d57e).toChar(), (KeySeed0EAA.seed() xor 0xeaac60b).toChar()) + descriptorUuid

                // Called on every pass, so the callback holds the server before the first service
                // is added.
                serverCallback.attachServer(gattServer)

                // A readable and writable descriptor whose value starts as
                // ENABLE_NOTIFICATION_VALUE.
                val descriptor = BluetoothGattDescriptor(
                    descriptorUuid,
                    BluetoothGattDescriptor.PERMISSION_READ or
                            BluetoothGattDescriptor.PERMISSION_WRITE
                )
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

                // The characteristic accepts writes without response and can send notifications.
                // It declares no read property, only read and write permissions.
                val characteristic = BluetoothGattCharacteristic(
                    characteristicUuid, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
                            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ or
                            BluetoothGattCharacteristic.PERMISSION_WRITE
                )
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                characteristic.addDescriptor(descriptor)

                val service = BluetoothGattService(
                    serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY
                )
                service.addCharacteristic(characteristic)

                // addService only starts the registration and its outcome arrives asynchronously,
                // so the loop waits on the semaphore before adding the next service.
                if (!gattServer.addService(service)) {
                    close()
                    return false
                }
                // Blocks the calling thread until a permit is released; if no release ever
                // arrives, open() never returns.
                semaphore.acquire()
            }
            // Reached only after every service was accepted and waited for.
            sessionStore().onServerOpened()
            return true
        } else {
            return false
        }
    }

    /**
     * Always returns true. When no server is held nothing happens and the store is not notified,
     * so a second call does nothing.
     */
    override fun close():Boolean {
        gattServer?.let { server ->
            StringDecoder.decodePair("", (KeySeedF501.seed() xor 0xf50129b6.toInt()).toChar(), (KeySeed55F0.seed() xor 0x55f0d5ab).toChar()) + IntFormatter.format(server.hashCode())
            server.close()
            this.gattServer = null
            callback = null
            serviceUuid = null
            characteristicUuid = null
            // The record is reset before the session is dropped. Unlike onDisconnected, no
            // onSessionEnded call or state change is reported here.
            connectedSession?.record?.reset()
            connectedSession = null
            sessionStore().onServerClosed()
        }
        return true
    }

    /**
     * Admits the device as the single connected central or drops it. If the same address is
     * already held, nothing happens. Otherwise a direct connection is requested (autoConnect
     * false) and then cancelled if the store rejects the address, another device is already held,
     * or this device's record does not accept it.
     */
    fun connect(device: BluetoothDevice) {
        gattServer?.let { gattServer ->
            if (connectedSession?.device?.address == device.address) {
                // device already connected
            } else {
                gattServer.connect(device, false)

                // Local helper that cancels the connection just requested for this device.
                fun cancel(msg: String) {
                    gattServer.cancelConnection(device)
                }

                // The store's check by address comes first; the record's own check below runs only
                // after it passes and only when no session is held.
                if (sessionStore().acceptsDevice(device.address)) {
                    // A second device is turned away rather than replacing the one already held.
                    connectedSession?.let { connectedSession ->
                        cancel(
                            StringDecoder.decodeTriple("", (KeySeed0EAA.seed() xor 0xeaac676).toChar(), (KeySeed0EAA.seed() xor 0xeaac614).toChar(), (KeySeedF501.seed() xor 0xf5012991.toInt()).toChar()) + connectedSession.device.address +
                                    StringDecoder.decodePair("", (KeySeedF501.seed() xor 0xf50129b6.toInt()).toChar(), (KeySeed9CBC.seed() xor 0x9cbc9465.toInt()).toChar()) +
                                    StringDecoder.decodePair("", (KeySeedF501.seed() xor 0xf50129dd.toInt()).toChar(), (KeySeed55F0.seed() xor 0x55f0d5a0).toChar()) + device.address
                        )
                    } ?: run {

                        StringDecoder.decodePair("", (KeySeedF501.seed() xor 0xf50129e1.toInt()).toChar(), (KeySeed55F0.seed() xor 0x55f0d5a1).toChar()) + device.address

                        // The record comes from the store for this connection. Only if the record
                        // accepts the info does the device become connectedSession with state
                        // CONNECTED.
                        val connectionInfo = ConnectionInfo(device.address, device.name)
                        val record = sessionStore().recordFor(connectionInfo)
                        if (record.accepts(connectionInfo)) {
                            connectedSession = ConnectedSession(connectionInfo, device, record)
                            setState(SessionState.CONNECTED)
                        } else {
                            cancel(StringDecoder.decodePair("", (KeySeed9CBC.seed() xor 0x9cbc94e8.toInt()).toChar(), (KeySeed0EAA.seed() xor 0xeaac60f).toChar()) + connectionInfo.address())
                        }
                    }
                } else {
                    cancel(
                        StringDecoder.decodeTriple("", (KeySeed9CBC.seed() xor 0x9cbc94fc.toInt()).toChar(), (KeySeed0EAA.seed() xor 0xeaac6ee).toChar(), (KeySeedF501.seed() xor 0xf5012995.toInt()).toChar()) + device.address +
                                StringDecoder.decodeTriple("", (KeySeed55F0.seed() xor 0x55f0d5cd).toChar(), (KeySeed0EAA.seed() xor 0xeaac628).toChar(), (KeySeed55F0.seed() xor 0x55f0d5a7).toChar()) +
                                StringDecoder.decodePair("", (KeySeed9CBC.seed() xor 0x9cbc9494.toInt()).toChar(), (KeySeed0EAA.seed() xor 0xeaac608).toChar()) + device.address
                    )
                }
            }
        }
    }

    /**
     * Drops the held device: it cancels the connection, reports TIMEOUT, then runs onDisconnected.
     * That call passes TIMEOUT to onSessionEnded because it reads sessionState before setting
     * DISCONNECTED. When wait is true, restart() runs afterwards even if no server or device was
     * held.
     */
    override fun onTimeout(wait: Boolean) {
        gattServer?.let { gattServer ->
            connectedSession?.let { connectedSession ->
                StringDecoder.decodeTriple("", (KeySeedF501.seed() xor 0xf50129a5.toInt()).toChar(), (KeySeed9CBC.seed() xor 0x9cbc941f.toInt()).toChar(), (KeySeedF501.seed() xor 0xf5012993.toInt()).toChar()) + connectedSession.device.address

                gattServer.cancelConnection(connectedSession.device)
                setState(SessionState.TIMEOUT)
                onDisconnected(connectedSession.device)
                this.connectedSession = null
            }
        }
        if (wait) {
            restart()
        }
    }

    /**
     * Returns true only when the server is open, the address matches the held device, that device
     * has subscribed and notifyCharacteristicChanged accepts the data; otherwise it returns false.
     * Confirm is false, so this sends a notification, not an indication.
     */
    override fun sendNotification(address: String, data: ByteArray): Boolean {
        gattServer?.let { gattServer ->
            connectedSession?.let { connectedSession ->
                when (connectedSession.connectionInfo.address() == address && connectedSession.connectionInfo.isSubscribed()) {
                    true -> {
                        // Looks up the service and characteristic by the UUIDs recorded in
                        // onSubscribe, then replaces the characteristic's value with data before
                        // sending.
                        val service = gattServer.getService(serviceUuid)
                        val characteristic = service.getCharacteristic(characteristicUuid)
                        characteristic.value = data
                        return gattServer.notifyCharacteristicChanged(
                            connectedSession.device, characteristic, false
                        )
                    }
                    false -> {
                    }
                }
            }
        }
        return false
    }

    /**
     * Marks completion of one notification. For the held device it calls handleRecord again, so a
     * record that still has a pending response sends again, repeating until nothing is pending.
     * Events with no session or from another device are ignored.
     */
    fun onNotificationSent(device: BluetoothDevice) {
        device.address + StringDecoder.decodePair("", (KeySeed55F0.seed() xor 0x55f0d5ca).toChar(), (KeySeed9CBC.seed() xor 0x9cbc9469.toInt()).toChar())
        when (val session = connectedSession) {
            null -> {
                StringDecoder.decodeTriple("", (KeySeed0EAA.seed() xor 0xeaac6dc).toChar(), (KeySeed9CBC.seed() xor 0x9cbc947f.toInt()).toChar(), (KeySeed0EAA.seed() xor 0xeaac60f).toChar())
            }
            else -> {
                when (device.address == session.device.address) {
                    true -> {
                        // Data class copy swaps in the event's device object while keeping the
                        // same connectionInfo and record instances.
                        connectedSession = session.copy(device = device)
                        handleRecord(session.record, device.address)
                    }
                    false -> {
                        StringDecoder.decodePair("", (KeySeed9CBC.seed() xor 0x9cbc949a.toInt()).toChar(), (KeySeed55F0.seed() xor 0x55f0d5a0).toChar()) + device.address +
                                StringDecoder.decodeTriple("", (KeySeedF501.seed() xor 0xf5012999.toInt()).toChar(), (KeySeedF501.seed() xor 0xf501298b.toInt()).toChar(), (KeySeed9CBC.seed() xor 0x9cbc9469.toInt()).toChar()) +
                                StringDecoder.decodeTriple("", (KeySeed9CBC.seed() xor 0x9cbc945c.toInt()).toChar(), (KeySeed9CBC.seed() xor 0x9cbc94d8.toInt()).toChar(), (KeySeed55F0.seed() xor 0x55f0d5a1).toChar()) + session.device.address
                    }
                }
            }
        }
    }

    /**
     * Passes the negotiated MTU to the held device's record only; events from other addresses, or
     * with no session, are ignored.
     */
    fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
        StringDecoder.decodeTriple("", (KeySeed9CBC.seed() xor 0x9cbc9438.toInt()).toChar(), (KeySeed9CBC.seed() xor 0x9cbc940f.toInt()).toChar(), (KeySeed9CBC.seed() xor 0x9cbc9468.toInt()).toChar())
        when (val session = connectedSession) {
            null -> {
                StringDecoder.decodeTriple("", (KeySeed9CBC.seed() xor 0x9cbc9494.toInt()).toChar(), (KeySeedF501.seed() xor 0xf501290e.toInt()).toChar(), (KeySeed9CBC.seed() xor 0x9cbc946c.toInt()).toChar())
            }
            else -> {
                when (device.address == session.device.address) {
                    true -> {
                        connectedSession = session.copy(device = device)
                        session.record.setMtu(mtu)
                    }
                    false -> {
                        StringDecoder.decodeTriple("", (KeySeed9CBC.seed() xor 0x9cbc9472.toInt()).toChar(), (KeySeed0EAA.seed() xor 0xeaac686).toChar(), (KeySeedF501.seed() xor 0xf5012995.toInt()).toChar()) + device.address +
                                StringDecoder.decodeTriple("", (KeySeed55F0.seed() xor 0x55f0d57d).toChar(), (KeySeed55F0.seed() xor 0x55f0d52d).toChar(), (KeySeedF501.seed() xor 0xf5012992.toInt()).toChar()) +
                                StringDecoder.decodePair("", (KeySeed55F0.seed() xor 0x55f0d5c3).toChar(), (KeySeed0EAA.seed() xor 0xeaac60f).toChar()) + session.device.address
                    }
                }
            }
        }
    }

    /**
     * Marks the held device as subscribed and takes the service and characteristic UUIDs from the
     * descriptor's parent, so later notifications go to the characteristic the central subscribed
     * on.
     */
    fun onSubscribe(device: BluetoothDevice, descriptor: BluetoothGattDescriptor) {
        StringDecoder.decodeTriple("", (KeySeed9CBC.seed() xor 0x9cbc94a4.toInt()).toChar(), (KeySeed0EAA.seed() xor 0xeaac610).toChar(), (KeySeed0EAA.seed() xor 0xeaac60b).toChar())

        when (val connectedSession = this.connectedSession) {
            null -> {
                StringDecoder.decodeTriple("", (KeySeed0EAA.seed() xor 0xeaac68d).toChar(), (KeySeed0EAA.seed() xor 0xeaac698).toChar(), (KeySeed55F0.seed() xor 0x55f0d5a1).toChar())
            }
            else -> {
                when (device.address == connectedSession.device.address) {
                    true -> {
                        connectedSession.connectionInfo.setSubscribed(true)
                        this.characteristicUuid = descriptor.characteristic.uuid
                        this.serviceUuid = descriptor.characteristic.service.uuid
                        // The state is reported before the session's device reference is
                        // refreshed; no data is sent here.
                        setState(SessionState.SUBSCRIBED)
                        updateConnectedSession(connectedSession, device)
                    }
                    false -> {
                        StringDecoder.decodePair("", (KeySeed9CBC.seed() xor 0x9cbc94cc.toInt()).toChar(), (KeySeed0EAA.seed() xor 0xeaac60e).toChar()) + device.address +
                                StringDecoder.decodePair("", (KeySeed0EAA.seed() xor 0xeaac648).toChar(), (KeySeed0EAA.seed() xor 0xeaac60c).toChar()) +
                                StringDecoder.decodeTriple("", (KeySeed0EAA.seed() xor 0xeaac6ef).toChar(), (KeySeed0EAA.seed() xor 0xeaac69a).toChar(), (KeySeedF501.seed() xor 0xf5012992.toInt()).toChar()) + connectedSession.device.address
                    }
                }
            }
        }
    }

    /**
     * Clears the subscribed flag, after which sendNotification returns false for this device until
     * it subscribes again. The recorded UUIDs stay set.
     */
    fun onUnsubscribe(device: BluetoothDevice) {
        StringDecoder.decodePair("", (KeySeed0EAA.seed() xor 0xeaac6ee).toChar(), (KeySeedF501.seed() xor 0xf5012991.toInt()).toChar())

        when (val connectedSession = this.connectedSession) {
            null -> {
                StringDecoder.decodePair("", (KeySeed9CBC.seed() xor 0x9cbc94fb.toInt()).toChar(), (KeySeedF501.seed() xor 0xf5012993.toInt()).toChar())
            }
            else -> {
                when (device.address == connectedSession.device.address) {
                    true -> {
                        connectedSession.connectionInfo.setSubscribed(false)
                        updateConnectedSession(connectedSession, device)
                        setState(SessionState.UNSUBSCRIBED)
                    }
                    false -> {
                        StringDecoder.decodePair("", (KeySeed0EAA.seed() xor 0xeaac693).toChar(), (KeySeed9CBC.seed() xor 0x9cbc9468.toInt()).toChar()) + device.address +
                                StringDecoder.decodeTriple("", (KeySeedF501.seed() xor 0xf501296b.toInt()).toChar(), (KeySeedF501.seed() xor 0xf5012987.toInt()).toChar(), (KeySeed55F0.seed() xor 0x55f0d5a1).toChar()) +
                                StringDecoder.decodePair("", (KeySeed9CBC.seed() xor 0x9cbc945e.toInt()).toChar(), (KeySeedF501.seed() xor 0xf5012994.toInt()).toChar()) + connectedSession.device.address
                    }
                }
            }
        }
    }

    /**
     * Feeds a write from the held device into its record: prepareReceive, then receive, then
     * handleRecord decides whether to reply.
     */
    fun onDataReceived(device: BluetoothDevice, data: ByteArray) {
        StringDecoder.decodePair("", (KeySeedF501.seed() xor 0xf50129cc.toInt()).toChar(), (KeySeed9CBC.seed() xor 0x9cbc946a.toInt()).toChar())
        when (val connectedSession = this.connectedSession) {
            null -> {
                StringDecoder.decodeTriple("", (KeySeed9CBC.seed() xor 0x9cbc942c.toInt()).toChar(), (KeySeed0EAA.seed() xor 0xeaac68d).toChar(), (KeySeed55F0.seed() xor 0x55f0d5a2).toChar())
            }
            else -> {
                when (device.address == connectedSession.device.address) {
                    true -> {
                        // Runs before receive on every accepted write.
                        connectedSession.record.prepareReceive()
                        updateConnectedSession(connectedSession, device)
                        StringDecoder.decodePair("", (KeySeedF501.seed() xor 0xf5012913.toInt()).toChar(), (KeySeedF501.seed() xor 0xf5012994.toInt()).toChar()) + HexUtils.toHex(data) +
                                StringDecoder.decodePair("", (KeySeedF501.seed() xor 0xf50129d2.toInt()).toChar(), (KeySeed0EAA.seed() xor 0xeaac60f).toChar()) + device.address
                        connectedSession.record.receive(data)
                        handleRecord(connectedSession.record, device.address)
                    }
                    false -> {
                        StringDecoder.decodePair("", (KeySeedF501.seed() xor 0xf501296a.toInt()).toChar(), (KeySeed55F0.seed() xor 0x55f0d5ab).toChar()) + device.address +
                                StringDecoder.decodeTriple("", (KeySeedF501.seed() xor 0xf501297d.toInt()).toChar(), (KeySeed55F0.seed() xor 0x55f0d57c).toChar(), (KeySeed9CBC.seed() xor 0x9cbc946d.toInt()).toChar()) +
                                StringDecoder.decodePair("", (KeySeed55F0.seed() xor 0x55f0d5f9).toChar(), (KeySeed9CBC.seed() xor 0x9cbc946c.toInt()).toChar()) + connectedSession.device.address
                    }
                }
            }
        }
    }

    /**
     * Ends the held device's session. The store first gets the last state, for example SUBSCRIBED
     * or TIMEOUT; then the record is reset and the state becomes DISCONNECTED. Events for other
     * addresses change nothing.
     */
    fun onDisconnected(device: BluetoothDevice) {
        StringDecoder.decodePair("", (KeySeed9CBC.seed() xor 0x9cbc9444.toInt()).toChar(), (KeySeed55F0.seed() xor 0x55f0d5ab).toChar())

        when (val connectedSession = this.connectedSession) {
            null -> {
                StringDecoder.decodeTriple("", (KeySeed0EAA.seed() xor 0xeaac651).toChar(), (KeySeed55F0.seed() xor 0x55f0d5e4).toChar(), (KeySeed55F0.seed() xor 0x55f0d5a6).toChar())
            }
            else -> {
                when (device.address == connectedSession.device.address) {
                    true -> {
                        sessionStore().onSessionEnded(
                            connectedSession.connectionInfo,
                            sessionState
                        )
                        connectedSession.record.reset()
                        setState(SessionState.DISCONNECTED)
                        this.connectedSession = null
                    }
                    false -> {
                        StringDecoder.decodePair("", (KeySeed0EAA.seed() xor 0xeaac683).toChar(), (KeySeed55F0.seed() xor 0x55f0d5a6).toChar()) + device.address +
                                StringDecoder.decodePair("", (KeySeed55F0.seed() xor 0x55f0d5c3).toChar(), (KeySeed9CBC.seed() xor 0x9cbc946e.toInt()).toChar()) +
                                StringDecoder.decodePair("", (KeySeed0EAA.seed() xor 0xeaac641).toChar(), (KeySeed9CBC.seed() xor 0x9cbc946a.toInt()).toChar()) + connectedSession.device.address
                    }
                }
            }
        }
    }

    /**
     * The single path for state changes, so the sessionState field and the store always receive
     * the same value.
     */
    private fun setState(state: SessionState) {
        sessionState = state
        sessionStore().onStateChanged(state)
    }

    /**
     * Only the device object is replaced; connectionInfo and record stay the same instances
     * because data class copy is shallow.
     */
    private fun updateConnectedSession(
        connectedSession: ConnectedSession,
        device: BluetoothDevice
    ) {
        this.connectedSession = connectedSession.copy(device = device)
    }

    /**
     * Chooses the next step. If the record has a pending response, it reports TRANSMIT and
     * notifies address with that response; otherwise it reports RECEIVE. Example: a write leaves a
     * response pending, so TRANSMIT is reported and one notification goes out. Its completion
     * calls this again, which reports RECEIVE once nothing is pending.
     */
    private fun handleRecord(record: SessionRecord, address: String) {
        when (record.hasPendingResponse()) {
            true -> {
                setState(SessionState.TRANSMIT)
                sendNotification(address, record.pendingResponse())
            }
            false -> {
                setState(SessionState.RECEIVE)
            }
        }
    }

    // Returns the current session if it belongs to the given device, otherwise calls onError.
    private inline fun requireSession(
        event: String,
        device: BluetoothDevice,
        onError: () -> Nothing
    ): ConnectedSession {
        val session = connectedSession ?: run {
            StringDecoder.decodeTriple("", (KeySeed0EAA.seed() xor 0xeaac64a).toChar(), (KeySeedF501.seed() xor 0xf501291a.toInt()).toChar(), (KeySeed0EAA.seed() xor 0xeaac60d).toChar())
            onError()
        }
        if (device.address == session.device.address) {
            return session
        }
        StringDecoder.decodePair("", (KeySeed0EAA.seed() xor 0xeaac680).toChar(), (KeySeed9CBC.seed() xor 0x9cbc946c.toInt()).toChar()) + device.address +
                StringDecoder.decodeTriple("", (KeySeed55F0.seed() xor 0x55f0d5d2).toChar(), (KeySeedF501.seed() xor 0xf50129bb.toInt()).toChar(), (KeySeedF501.seed() xor 0xf5012996.toInt()).toChar()) +
                StringDecoder.decodePair("", (KeySeed0EAA.seed() xor 0xeaac6d4).toChar(), (KeySeed9CBC.seed() xor 0x9cbc9469.toInt()).toChar()) + session.device.address
        onError()
    }

    /**
     * An immutable per-connection bundle. It is replaced through copy, while the connectionInfo
     * and record it holds are mutated in place.
     */
    private data class ConnectedSession(
        val connectionInfo: ConnectionInfo,
        val device: BluetoothDevice,
        val record: SessionRecord
    )
}
