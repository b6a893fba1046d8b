/*
 * Describes a remote device by address and optional name; subscribed starts false and changes only
 * through setSubscribed.
 */
package ble.gatt

class ConnectionInfo(private val address: String, private val name: String?) {
    private var subscribed = false

    fun address(): String = address
    fun name(): String? = name
    fun isSubscribed(): Boolean = subscribed
    fun setSubscribed(subscribed: Boolean) {
        this.subscribed = subscribed
    }
}
