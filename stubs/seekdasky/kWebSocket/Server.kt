// Replacement for the kWebSocket library, which no registry serves: only what this project calls.
// The websocket protocol is handed on to Java-WebSocket; the interop server takes one JSON text a line over TCP.
package seekdasky.kWebSocket

import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONException
import org.json.JSONObject
import seekdasky.UTF8Encoding.encode
import seekdasky.kWebSocket.Listeners.AsynchronousListener
import seekdasky.kWebSocket.Listeners.InteropListener
import seekdasky.kWebSocket.Message.InteropMessage
import seekdasky.kWebSocket.Message.TextMessage
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

class Server(host: String, port: Int, third: Any?) {
    private val listeners = mutableListOf<AsynchronousListener>()
    private val interopListeners = mutableListOf<InteropListener>()
    // listeners are called one at a time, whichever connection the event comes from
    private val lock = Any()
    private val stopped = CountDownLatch(1)

    private class Connection(val client: Client, val listeners: List<AsynchronousListener>)

    private val webSocketServer = object : WebSocketServer(InetSocketAddress(host, port)) {
        override fun onOpen(conn: WebSocket, handshake: ClientHandshake) = synchronized(lock) {
            val client = Client(conn)
            val accepted = listeners.filter { it.filter(client) }
            conn.setAttachment(Connection(client, accepted))
            accepted.forEach { it.processConnection(client) }
        }

        override fun onMessage(conn: WebSocket, message: String) = synchronized(lock) {
            val connection = conn.getAttachment<Connection>() ?: return@synchronized
            connection.listeners.forEach { it.processEvent(Event(connection.client, TextMessage(message))) }
        }

        override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = synchronized(lock) {
            val connection = conn.getAttachment<Connection>() ?: return@synchronized
            connection.listeners.forEach { it.processClosed(Event(connection.client, TextMessage(""))) }
        }

        override fun onError(conn: WebSocket?, ex: Exception) {
            ex.printStackTrace()
            if (conn == null) stopped.countDown()
        }

        override fun onStart() = println("Websocket server listening on port $port")
    }

    fun addListener(listener: AsynchronousListener) {
        synchronized(lock) { listeners.add(listener) }
    }

    fun addInteropListener(listener: InteropListener) {
        synchronized(lock) { interopListeners.add(listener) }
    }

    fun startServer() {
        webSocketServer.isReuseAddr = true
        webSocketServer.start()
    }

    // returns only when the websocket server stops
    fun block() = stopped.await()

    fun startInteropServer(host: String, port: Int) {
        val serverSocket = ServerSocket(port, 50, InetAddress.getByName(host))
        println("Interop server listening on $host:$port")
        thread(isDaemon = true) {
            while (true) {
                val socket = serverSocket.accept()
                thread(isDaemon = true) { serveInterop(socket) }
            }
        }
    }

    private fun serveInterop(socket: Socket) {
        socket.use {
            val client = InteropClient(socket.getOutputStream())
            socket.getInputStream().bufferedReader(Charsets.UTF_8).forEachLine { line ->
                try {
                    JSONObject(line)
                } catch (ex: JSONException) {
                    println("Interop line is not JSON: $line")
                    return@forEachLine
                }
                val event = InteropEvent(client, InteropMessage(encode(line)))
                synchronized(lock) {
                    for (listener in interopListeners) {
                        try {
                            if (listener.filter(event)) listener.processEvent(event)
                        } catch (ex: Exception) {
                            println("Interop line not handled: $line")
                            ex.printStackTrace()
                        }
                    }
                }
            }
        }
    }
}
