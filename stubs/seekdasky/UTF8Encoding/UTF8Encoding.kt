// Replacement for the kWebSocket library, which no registry serves: only what this project calls.
package seekdasky.UTF8Encoding

fun encode(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)
