/*
 * Supplies service ids and the templates that UUIDs are built from.
 */
package ble.gatt

interface ServiceSpecReader {
    fun serviceIds(): List<Int>
    fun serviceUuidTemplate(): String
    fun characteristicUuidTemplate(): String
    fun descriptorUuid(): String
}
