// Replacement for the kWebSocket library, which no registry serves: only what this project calls.
package seekdasky.kWebSocket.Message

class TextMessage(val string: String) {
    override fun toString(): String = string
}

fun buildTextMessage(text: String): TextMessage = TextMessage(text)

class InteropMessage(val bytes: ByteArray) {
    val string: String
        get() = String(bytes, Charsets.UTF_8)
}
