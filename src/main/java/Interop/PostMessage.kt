/*
 * Handles interop requests whose operation is PostMessage. It builds a Message from the JSON's
 * location, text, username and id, and hands it to the Emergency or Event controller chosen by
 * channelType. filter only parses the payload and checks the operation field. processEvent parses
 * it again and does the work, printing any exception, so a malformed request gets no reply.
 */
package Interop

import Channels.Emergency
import Channels.Event

import Collections.Message

import seekdasky.kWebSocket.InteropEvent
import seekdasky.kWebSocket.Listeners.InteropListener

import org.json.JSONObject

internal class PostMessage(
    val emergencyController: Emergency,
    val eventController: Event
) : InteropListener {

    override fun filter(e: InteropEvent): Boolean {
        JSONObject(e.message.string).let {
            return it.has("operation") && it.getString("operation") == "PostMessage"
        }
    }

    override fun processEvent(e: InteropEvent) {
        try {
            JSONObject(e.message.string).let {
                // coordinates may arrive as floating point or integer values
                val location = mutableListOf(
                    try {it.getJSONArray("location")[0] as Double}
                    catch (e: Exception){(it.getJSONArray("location")[0] as Int).toDouble()}.toFloat(),
                    try {it.getJSONArray("location")[1] as Double}
                    catch (e: Exception){(it.getJSONArray("location")[1] as Int).toDouble()}.toFloat()
                )

                val message = Message()

                message.setLocation(location)
                message.setMessage(it.getString("message"))
                message.setUser(it.getString("username"))
                message.setId(it.getString("id"))

                // Any other channelType is ignored, and only Event messages carry a numeric type,
                // which is read before dispatch.
                if (it.getString("channelType") == "Emergency"){
                    emergencyController.manuallyDispatchMessage(it.getString("channelName"), message)
                } else if (it.getString("channelType") == "Event") {
                    message.setType(it.getInt("type"))
                    eventController.manuallyDispatchMessage(it.getString("channelName"), message)
                }
            }
        } catch (e: Exception){e.printStackTrace()}
    }
}
