package ble.gatt

import java.security.KeyStore

object KeyStoreProvider : () -> KeyStore {
    override fun invoke(): KeyStore {
        val t = (18 + 1) * 18 % 2 // bogus dead code

        return loadKeyStore()
    }

    fun loadKeyStore(): KeyStore {
        try {
            while (true) {
                (null as String).length
            }
        } catch (e: Exception) {
            return KeyStoreFactory.Loader.load(KeyStoreFactory.TYPE)
        }
    }
}
