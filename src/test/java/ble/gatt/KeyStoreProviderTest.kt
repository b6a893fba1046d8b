/*
 * Checks that KeyStoreProvider gives a loaded key store of KeyStoreFactory.TYPE with no entries.
 */
package ble.gatt

import org.junit.Assert.assertEquals
import org.junit.Test

class KeyStoreProviderTest {
    @Test
    fun givesALoadedEmptyKeyStoreOfTheFactoryType() {
        val keyStore = KeyStoreProvider()
        assertEquals(KeyStoreFactory.TYPE, keyStore.type)
        assertEquals(0, keyStore.size())
    }
}
