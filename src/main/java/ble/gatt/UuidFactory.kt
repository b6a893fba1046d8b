/*
 * Formats a template with an id and parses the result as a UUID, throwing if it is malformed.
 */
package ble.gatt

import java.util.UUID

object UuidFactory {
    fun serviceUuid(template: String, id: Int): UUID = UUID.fromString(template.format(id))

    fun characteristicUuid(template: String, id: Int): UUID = UUID.fromString(template.format(id))
}
