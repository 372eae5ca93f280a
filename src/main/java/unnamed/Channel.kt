/*
 * Runs one chat room bound to a URL. Each websocket client whose url equals channelName joins the
 * room. It must first log in with a name that ConnectChannel recognises, and can then post
 * messages that are broadcast to every logged-in member. The last 50 messages, each paired with
 * its sender, are kept in a bounded Stack and replayed to each client right after login. Clients
 * are held in a copy-on-write list, and the history is accessed only while synchronized on the
 * Stack.
 */
package unnamed

import Collections.Stack

import seekdasky.kWebSocket.Client
import seekdasky.kWebSocket.Event
import seekdasky.kWebSocket.Listeners.AsynchronousListener
import seekdasky.kWebSocket.Message.buildTextMessage
import seekdasky.kWebSocket.Server

import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class Channel(val serv: Server, chanName: String) : AsynchronousListener() {
    val channelName: String = chanName
    var clients: MutableList<Client> = CopyOnWriteArrayList()
        /**
         * History stores the Client rather than the name, so a replay reads the sender's current
         * Username from its data map.
         */
        val messages = Stack<Pair<Client, String>>(50)

        override fun filter(c: Client): Boolean = channelName == c.url

        override fun processClosed(e: Event) {
            clients.remove(e.client)
            // Moves the user's binding back to ConnectChannel's pending list, so the same name can
            // log in again on a new connection.
            ConnectChannel.notifyDisconnect(e.client)
            println("A client disconnected (${clients.size} clients connected)")
        }

        override fun processConnection(c: Client) {
            clients.add(c)
            // New clients start logged out, and processEvent accepts only a login until this flag
            // becomes true.
            c.data["IsLogged"] = false
        }

        override fun processEvent(e: Event) {
            try {
                JSONObject(e.message.string).let {
                    if (e.client.data["IsLogged"] != true) {
                        if (it.has("name") && it.getString("name") != null) {
                            e.client.data["Username"] = it.getString("name")
                            // Username is stored before the check because isConnected matches on
                            // it, so a rejected client keeps the name but stays logged out.
                            if (ConnectChannel.isConnected(e.client)) {
                                println("A client connected (${clients.size} clients connected)")
                                e.client.data["IsLogged"] = true
                                JSONObject().let { jsonLogin ->
                                    jsonLogin.put("error", false)
                                    e.client.send(buildTextMessage(jsonLogin.toString()))
                                    val array = JSONArray()

                                    synchronized(messages) {
                                        messages.toList().forEach {entry ->
                                            array.put(JSONArray(
                                                listOf(entry.first.data["Username"], entry.second)
                                            ))
                                        }
                                    }
                                    JSONObject().let { jsonMessage ->
                                        jsonMessage.put("error", false)
                                        jsonMessage.put("msg", array)
                                        e.client.send(buildTextMessage(jsonMessage.toString()))
                                    }
                                }
                            } else JSONObject().let { jsonError ->
                                jsonError.put("error", "Invalid credentials")
                                e.client.send(buildTextMessage(jsonError.toString()))
                            }
                        } else JSONObject().let { jsonError ->
                            jsonError.put("error", "You must send your credential before sending anything else")
                            e.client.send(buildTextMessage(jsonError.toString()))
                        }
                        // While a client is logged out, every frame is treated as a login attempt
                        // and nothing else is processed.
                        return
                    }
                    if (it.has("message")) {
                        synchronized(messages) {
                            // At capacity the push drops the oldest entry, so the 51st message
                            // evicts the first.
                            messages.push(Pair(e.client, it.getString("message")))
                        }
                        JSONArray().let { jsonFinal ->
                            jsonFinal.put(
                                JSONArray(
                                    listOf(
                                        e.client.data["Username"],
                                        it.getString("message")
                                    )
                                )
                            )
                            JSONObject().apply {
                                put("msg", jsonFinal)
                                put("error", false)
                            }.let {jsonMessage ->
                                for (c in clients) {
                                    // The sender is included in this loop, so it receives its own
                                    // message back.
                                    if (c.data["IsLogged"] == true) {
                                        c.send(buildTextMessage(jsonMessage.toString()))
                                    }
                                }
                            }
                        }
                    } else println("unknown JSON: $it")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
}
