package ble.gatt

interface GattHandler {
    /** The data that the characteristic of this id notified. */
    fun handle(id: Int, data: ByteArray)
}
