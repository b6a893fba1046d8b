/*
 * Writes an int as lowercase unpadded hex: 255 gives ff, -1 gives ffffffff.
 */
package ble.gatt

object IntFormatter {
    fun format(value: Int): String = Integer.toHexString(value)
}
