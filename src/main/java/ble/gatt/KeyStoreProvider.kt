/*
 * Lets callers get a KeyStore by invoking this object as a function, which delegates to
 * KeyStoreFactory.Loader with KeyStoreFactory.TYPE.
 */
package ble.gatt

import java.security.KeyStore

object KeyStoreProvider : () -> KeyStore {
    override fun invoke(): KeyStore {
        return loadKeyStore()
    }

    fun loadKeyStore(): KeyStore {
        return KeyStoreFactory.Loader.load(KeyStoreFactory.TYPE)
    }
}
