/*
 * Supplies the default key store type and loads empty key stores of a given type.
 */
package ble.gatt

import java.security.KeyStore

object KeyStoreFactory {
    val TYPE: String = KeyStore.getDefaultType()

    object Loader {
        fun load(type: String): KeyStore = KeyStore.getInstance(type).apply { load(null) }
    }
}
