// Stand-in: the project's hidden strings stay hidden. It decodes nothing: each decode
// returns its prefix unchanged, and every seed and mask is a constant.
package ble.gatt

object StringDecoder {
    fun decode(prefix: String, vararg chars: Char): String = prefix

    fun decodePair(prefix: String, a: Char, b: Char): String = prefix

    fun decodeTriple(prefix: String, a: Char, b: Char, c: Char): String = prefix
}

object KeySeed0EAA {
    fun seed(): Int = 0
}

object KeySeed9CBC {
    fun seed(): Int = 0
}

object KeySeed55F0 {
    fun seed(): Int = 0
}

object KeySeedF501 {
    fun seed(): Int = 0
}

object XorMask {
    fun value(): Int = 0
}

object XorSalt {
    fun value(): Int = 0
}
