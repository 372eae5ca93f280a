/*
 * Test clients for the running program. The lazy value running starts main once on a daemon thread
 * and waits until port 9999 accepts connections. WsClient talks websocket on 9999 and queues each
 * complete JSON text it receives, while InteropClient writes and reads one JSON text per line on
 * port 9998. grant and login build on the two clients, and assertFields and added check the
 * replies.
 */
package unnamed

import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

// the program as a user starts it, once for all tests
private val running = lazy {
    thread(isDaemon = true) { main(arrayOf()) }
    // It makes up to 100 attempts 100 ms apart, about ten seconds in all. If the port never opens,
    // the lazy value still completes and the first connection fails instead.
    repeat(100) { if (runCatching { Socket("localhost", 9999).close() }.isFailure) Thread.sleep(100) else return@lazy }
}

class WsClient(path: String) : WebSocket.Listener {
    private val received = LinkedBlockingQueue<JSONObject>()
    private val text = StringBuilder()
    private val socket: WebSocket

    init {
        // Reading the value starts the program on first use and returns at once afterwards.
        running.value
        socket = HttpClient.newHttpClient().newWebSocketBuilder()
            .buildAsync(URI("ws://localhost:9999$path"), this).join()
    }

    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        // A text may arrive in fragments. Only the fragment marked last completes the JSON, and
        // the buffer is then cleared for the next text.
        text.append(data)
        if (last) {
            received.add(JSONObject(text.toString()))
            text.setLength(0)
        }
        // The Java WebSocket API delivers the next message only after request, so leaving this out
        // would stop reception after the first text.
        webSocket.request(1)
        return null
    }

    fun send(message: String) {
        socket.sendText(message, true).join()
    }

    /**
     * It waits up to five seconds; a null result fails with the message no message.
     */
    fun next(): JSONObject = received.poll(5, TimeUnit.SECONDS).also { assertNotNull(it, "no message") }!!

    fun assertNothing() = assertNull(received.poll(300, TimeUnit.MILLISECONDS))
}

class InteropClient {
    /**
     * Reading running first makes sure the program is listening before the interop port is
     * dialled.
     */
    private val socket = running.value.let { Socket("localhost", 9998) }
    private val reader = socket.getInputStream().bufferedReader()

    fun send(line: String) {
        socket.getOutputStream().write("$line\n".toByteArray())
    }

    /**
     * readLine has no timeout, so a reply that never comes blocks the test.
     */
    fun next(): JSONObject = JSONObject(reader.readLine())
}

fun grant(name: String) {
    // It waits for the Connect reply so that the name is granted before the caller logs in with
    // it.
    InteropClient().apply { send("""{"operation":"Connect","type":"user","name":"$name"}""") }.next()
}

// a client logged in on path as a newly granted name; its history is the next message
fun login(path: String, name: String): WsClient {
    grant(name)
    return WsClient(path).apply {
        send("""{"name":"$name"}""")
        // The first reply is the acknowledgement, which leaves the history as the next message.
        assertEquals(false, next().get("error"))
    }
}

// each field of expected stands in actual with the same JSON text
fun assertFields(expected: String, actual: JSONObject) {
    // A key that is absent from actual compares as null and fails; extra keys in actual are
    // ignored.
    JSONObject(expected).let { fields ->
        fields.keySet().forEach { assertEquals(fields.get(it).toString(), actual.opt(it)?.toString(), it) }
    }
}

// the one message that a channel broadcast or history adds
fun JSONObject.added(): JSONObject = getJSONObject("add").let { it.getJSONObject(it.keys().next()) }
