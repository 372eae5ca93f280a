/*
 * Grants chat identities and later binds them to websocket clients. The /connect websocket issues
 * only sequential guest names. The interop server issues guest names too, and also accepts any
 * other type with the given name. Each grant is queued in notBoundYet as a (type, name) pair. When
 * Channel calls isConnected, a matching pending pair moves into the connected map, and
 * notifyDisconnect returns it to the queue.
 */
package unnamed

import Collections.Stack

import seekdasky.UTF8Encoding.encode
import seekdasky.kWebSocket.Client
import seekdasky.kWebSocket.Event
import seekdasky.kWebSocket.InteropEvent
import seekdasky.kWebSocket.Listeners.AsynchronousListener
import seekdasky.kWebSocket.Listeners.InteropListener
import seekdasky.kWebSocket.Message.InteropMessage
import seekdasky.kWebSocket.Message.buildTextMessage

import org.json.JSONObject

internal object ConnectChannel : AsynchronousListener(), InteropListener {
    /**
     * Both entry points share this counter, so guest numbers rise across websocket and interop
     * grants as Guest1, Guest2, and so on.
     */
    private var lastGuestIndex = 0
    // (type, name) pairs that were granted but not yet bound to a websocket client
    private val notBoundYet = Stack<Pair<String, String>>(500)
    /**
     * Maps each bound client to the type it was granted, which notifyDisconnect needs in order to
     * requeue the pair.
     */
    private val connected = mutableMapOf<Client, String>()

    override fun filter(c: Client): Boolean = c.url == "/connect"

    override fun processClosed(e: Event) = Unit

    override fun processConnection(c: Client) = Unit

    override fun processEvent(e: Event) {
        try {
            JSONObject(e.message.toString()).let {
                if (it.getString("type") == "guest") {
                    lastGuestIndex++
                    val guestName = "Guest$lastGuestIndex"
                    JSONObject().let { jsonReturn ->
                        jsonReturn.put("error", false)
                        jsonReturn.put("name", guestName)
                        // Only 500 grants stay pending, so older unbound names are evicted and
                        // then fail isConnected.
                        notBoundYet.push(Pair("guest", guestName))
                        e.client.send(buildTextMessage(jsonReturn.toString()))
                    }
                } else JSONObject().let { jsonReturn ->
                    jsonReturn.put(
                        "error",
                        "Admin or User login is disabled when using the websocket API, please use the REST API to access you account"
                    )
                    e.client.send(buildTextMessage(jsonReturn.toString()))
                }
            }
        } catch (ex: Exception) {
            // Any failure, such as unparsable JSON or a missing type field, is answered with error
            // set to true.
            JSONObject().let { jsonReturn ->
                jsonReturn.put("error", true)
                e.client.send(buildTextMessage(jsonReturn.toString()))
            }
        }
    }

    override fun filter(e: InteropEvent): Boolean {
        // Unlike processEvent, filter swallows parse failures, so non-JSON interop traffic is
        // simply not claimed.
        return try {
            JSONObject(e.message.string).let {
                it.has("operation") &&
                        it.getString("operation") == "Connect" &&
                        it.has("type") &&
                        it.has("name")
            }
        } catch (e: Exception) {
            false
        }
    }

    override fun processEvent(e: InteropEvent) {
        try {
            JSONObject(e.message.string).let {
                if (it.getString("type") == "guest") {
                    lastGuestIndex++
                    val guestName = "Guest$lastGuestIndex"
                    JSONObject().let { jsonReturn ->
                        jsonReturn.put("error", false)
                        jsonReturn.put("name", guestName)
                        notBoundYet.push(Pair("guest", guestName))
                        e.client.send(InteropMessage(encode(jsonReturn.toString())))
                    }
                } else JSONObject().let { jsonReturn ->
                    jsonReturn.put("error", false)
                    jsonReturn.put("name", it.getString("name"))
                    notBoundYet.push(Pair(it.getString("type"), it.getString("name")))
                    e.client.send(InteropMessage(encode(jsonReturn.toString())))
                }
            }
        } catch (ex: Exception) {
            JSONObject().let { jsonReturn ->
                jsonReturn.put("error", true)
                e.client.send(InteropMessage(encode(jsonReturn.toString())))
            }
        }
    }

    /**
     * Returns true if any bound client already has the same Username, even on a different
     * connection. Otherwise it takes the first pending pair with that name, binds this client
     * under the pair's type and removes the pair.
     */
    fun isConnected(client: Client): Boolean {
        // verify if user is connected yet
        for (i in connected) if (i.key.data["Username"] == client.data["Username"]) return true

        // if not then maybe he is here but not bound yet
        for (i in notBoundYet.toList()) {
            if (i.second == client.data["Username"]) {
                // if he is then we just bind him to our connected map
                connected[client] = i.first
                notBoundYet.remove(i) // no longer in notBoundYet
                return true // and finally we confirm that he is connected
            }
        }
        return false // else he is not connected
    }

    fun notifyDisconnect(client: Client) {
        // Only bound clients are requeued, with the stored Username converted back to a string for
        // the pending pair.
        if (connected[client] != null) {
            notBoundYet.push(Pair(connected[client]!!, client.data["Username"].toString()))
            connected.remove(client)
        }
    }
}
