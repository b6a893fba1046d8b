/*
 * Writes bytes as two-digit lowercase hex, so 4 and -1 give 04ff.
 */
package com.assaabloy.mobilekeys.common.tools

object HexUtils {
    fun toHex(data: ByteArray): String = data.joinToString("") { "%02x".format(it) }
}
