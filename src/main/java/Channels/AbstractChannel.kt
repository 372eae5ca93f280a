/*
 * Serves one WebSocket message channel. Clients whose URL matches /chanName/<sub> are accepted and
 * grouped by that sub-path, and each sub-channel keeps a history of (username, Message) pairs. A
 * new client starts unlogged: its first frames must carry a name that ConnectChannel accepts,
 * after which it gets the history and may post messages. New, updated and deleted messages are
 * changed in the history under that history's lock, then broadcast by dispatchMessage as JSON with
 * add, upd and del keys.
 */
package Channels

import Collections.Message
import Collections.Stack
import org.json.JSONArray
import org.json.JSONObject
import seekdasky.kWebSocket.Listeners.AsynchronousListener
import seekdasky.kWebSocket.Message.buildTextMessage
import unnamed.ConnectChannel
import java.util.concurrent.CopyOnWriteArrayList

abstract class AbstractChannel(val serv: seekdasky.kWebSocket.Server) : AsynchronousListener() {

    abstract val chanName: String
    var clients: MutableList<seekdasky.kWebSocket.Client> = CopyOnWriteArrayList()
    /**
     * Keyed by sub-channel name from the URL; processConnection creates an entry the first time a
     * sub-channel is seen.
     */
    val messages: MutableMap<String, Stack<Pair<String, Message>>?> = mutableMapOf()

    override fun filter(c: seekdasky.kWebSocket.Client): Boolean {
        // Accepts a client only when the URL yields exactly one match, e.g. /event/room1 when
        // chanName is event.
        val regex = Regex("\\/$chanName\\/(.*)")
        val result = regex.findAll(c.url)
        if (result.count() == 1) {
            return true
        }
        return false
    }

    override fun processClosed(e: seekdasky.kWebSocket.Event) {
        clients.remove(e.client)
        ConnectChannel.notifyDisconnect(e.client)
        println("A client disconnected (${clients.size} clients connected)")
    }

    override fun processConnection(c: seekdasky.kWebSocket.Client) {
        clients.add(c)
        val regex = Regex("\\/$chanName\\/(.*)")
        // Filter has already accepted the URL, so a first match exists; group 1 is the
        // sub-channel, e.g. room1 from /event/room1.
        val match = regex.findAll(c.url).elementAt(0)
        val chanName = match.groups[1]?.value ?: ""
        if (this.messages[chanName] == null) {
            this.messages[chanName] = Stack<Pair<String, Message>>(50)
        }
        // A channel value already on the client is kept; IsLogged is reset, so every new
        // connection must send credentials first.
        if (c.data["channel"] == null) c.data["channel"] = chanName
        c.data["IsLogged"] = false
    }

    /**
     * A known sub-channel stores the message in its own history. An empty name pushes it into
     * every history and broadcasts to all logged clients. Any other unknown name is ignored.
     */
    fun manuallyDispatchMessage(channel: String, msg: Message) {
        if (this.messages[channel] != null) {
            synchronized(this.messages[channel]!!) {
                this.messages[channel]!!.push(Pair(msg.user, msg))
            }
            dispatchMessage(channel, msg, "add")
        } else if (channel == "") {
            for (c in this.messages.values) {
                synchronized(c!!) {
                    c.push(Pair(msg.user, msg))
                }
            }
            dispatchMessage(channel, msg, "add")
        }
    }

    override fun processEvent(e: seekdasky.kWebSocket.Event) {
        try {
            val json = JSONObject(e.message.string)
            // Until login succeeds, each frame is handled only as a login attempt and the method
            // returns without reading a message.
            if (e.client.data["IsLogged"] != true) {
                if (json.has("name") && json.getString("name") != null) {
                    e.client.data["Username"] = json.getString("name")
                    if (ConnectChannel.isConnected(e.client)) {
                        println("Emergency connection (${clients.size} clients connected)")
                        e.client.data["IsLogged"] = true

                        val jsonLogin = JSONObject()
                        jsonLogin.put("error", false)
                        e.client.send(buildTextMessage(jsonLogin.toString()))

                        // After the login reply, the whole sub-channel history is sent as one add
                        // object keyed by message id. The lock keeps pushes from other threads out
                        // while it is copied.
                        val messagesById = JSONObject()
                        val chanMessages = this.messages[e.client.data["channel"]]
                        chanMessages?.let {
                            synchronized(chanMessages) {
                                for (pair in it.toList()) {
                                    messagesById.put(pair.second.id, pair.second.toJSON())
                                }
                            }
                        }
                        val jsonMessage = JSONObject()
                        jsonMessage.put("error", false)
                        jsonMessage.put("add", messagesById)
                        e.client.send(buildTextMessage(jsonMessage.toString()))
                    } else {
                        val jsonError = JSONObject()
                        jsonError.put("error", "Invalid credentials")
                        e.client.send(buildTextMessage(jsonError.toString()))
                    }
                } else {
                    val jsonError = JSONObject()
                    jsonError.put("error", "You must send your credential before sending anything else")
                    e.client.send(buildTextMessage(jsonError.toString()))
                }
                return
            }
            if (json.has("message")) {
                val chanMessages = this.messages[e.client.data["channel"]]
                val message = Message()
                if (chanMessages != null) {

                    message.user = e.client.data["Username"].toString()
                    message.message = json.getString("message")
                    // The id is the current time in milliseconds, as a string.
                    message.id = System.currentTimeMillis().toString()
                    // each coordinate may arrive either as a decimal or as an integer
                    message.location = mutableListOf<Float>().apply {
                        try {
                            add((json.getJSONArray("location")[0] as Double).toFloat())
                        } catch (e2: Exception) {
                            add((json.getJSONArray("location")[0] as Int).toFloat())
                        }
                        try {
                            add((json.getJSONArray("location")[1] as Double).toFloat())
                        } catch (e2: Exception) {
                            add((json.getJSONArray("location")[1] as Int).toFloat())
                        }

                    }
                    if (json.has("type")) message.type = json.getInt("type")

                    synchronized(chanMessages) {
                        chanMessages.push(Pair(e.client.data["Username"].toString(), message))
                    }
                }
                var channelName = ""
                if (e.client.data["channel"] != null) channelName = e.client.data["channel"].toString()
                // Goes only to logged clients of the same sub-channel, or to every logged client
                // when this client has no channel.
                dispatchMessage(channelName, message, "add")
            } else {
                println("unknown JSON: $json")
            }
        } catch (e: Exception) {
            // Bad JSON, a missing field or a failed cast ends here; the trace is printed and the
            // client gets no reply.
            e.printStackTrace()
        }
    }

    /**
     * Builds one frame where only the chosen operation holds the message. For example, "del" gives
     * {"error":false,"add":[],"upd":[],"del":{id:message}}. An empty channel reaches every logged
     * client.
     */
    fun dispatchMessage(channel: String, message: Message, operation: String) {
        val authorizedOperations = listOf("add", "upd", "del")
        if (!authorizedOperations.contains(operation)) throw Exception("Unauthorized operation")

        val messagesById = JSONObject()
        messagesById.put(message.id, message.toJSON())
        val jsonMessage = JSONObject()
        jsonMessage.put("error", false)
        for (op in authorizedOperations) {
            if (op == operation) jsonMessage.put(op, messagesById)
            else jsonMessage.put(op, JSONArray())
        }
        clients.forEach {
            if (it.data["IsLogged"] == true && (channel != "" && it.data["channel"] == channel || channel == "")) it.send(buildTextMessage(jsonMessage.toString()))
        }
    }

    /**
     * Scans each history's snapshot and removes only the first entry with this id. It then
     * broadcasts a del carrying a Message with only the id set, and returns.
     */
    fun deleteMessage(id: String) {
        for (key in this.messages.keys) {
            this.messages[key]?.toList()?.forEach {
                if (it.second.id == id) {
                    synchronized(this.messages[key]!!) { this.messages[key]!!.remove(it) }
                    val msg = Message()
                    msg.id = id
                    dispatchMessage(key, msg, "del")
                    return
                }
            }
        }
    }

    /**
     * The incoming message takes user, location and timestamp from the stored entry, so only its
     * other fields change. Every history is searched, and each match is replaced and broadcast as
     * upd.
     */
    fun updateMessage(msg: Message) {

        for (key in this.messages.keys) {
            var index = 0
            synchronized(this.messages[key] ?: continue) {
                this.messages[key]?.toList()?.forEach {
                    if (it.second.id == msg.id) {
                        msg.user = it.second.user
                        msg.location = it.second.location
                        msg.timestamp = it.second.timestamp

                        // The stored key, the author's username, is kept; only the Message at the
                        // same position is replaced.
                        this.messages[key]!![index] = Pair(it.first, msg)
                        dispatchMessage(key, msg, "upd")
                    }
                    index++
                }
            }
        }
    }

    /**
     * Each pair is re-keyed by message id instead of username. An unknown channel gives an empty
     * list.
     */
    fun getMessages(chan: String): List<Pair<String, Message>> {
        val channel = messages[chan]?.toList()
        var returned = mutableListOf<Pair<String, Message>>()
        channel?.forEach {
            returned.add(Pair(it.second.id, it.second))
        }
        return returned
    }


}
