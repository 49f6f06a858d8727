/*
 * Holds two strings as a data class whose toString prints them as Fp(a=…, b=…).
 */
package app.apps

data class Fingerprint(val a: String, val b: String) {
    override fun toString(): String = "Fp(a=$a, b=$b)"
}
