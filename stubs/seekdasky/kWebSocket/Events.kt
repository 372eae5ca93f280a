// Replacement for the kWebSocket library, which no registry serves: only what this project calls.
package seekdasky.kWebSocket

import org.java_websocket.WebSocket
import seekdasky.kWebSocket.Message.InteropMessage
import seekdasky.kWebSocket.Message.TextMessage
import java.io.OutputStream

class Client(private val socket: WebSocket) {
    // the path the socket was opened on, such as /chat
    val url: String = socket.resourceDescriptor
    val data: MutableMap<String, Any?> = mutableMapOf()

    fun send(message: TextMessage) = socket.send(message.string)
}

class Event(val client: Client, val message: TextMessage)

class InteropClient(private val output: OutputStream) {
    fun send(message: InteropMessage) {
        synchronized(output) {
            output.write(message.bytes)
            output.write('\n'.code)
            output.flush()
        }
    }
}

class InteropEvent(val client: InteropClient, val message: InteropMessage)
