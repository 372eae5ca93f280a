/*
 * Handles interop lines whose operation is DelMessage. It deletes the message with the given id
 * from the emergency or event controller, chosen by channelType; any other channelType deletes
 * nothing.
 */
package Interop

import Channels.Emergency
import Channels.Event

import seekdasky.kWebSocket.InteropEvent
import seekdasky.kWebSocket.Listeners.InteropListener

import org.json.JSONObject

internal class DelMessage(
    val emergencyController: Emergency,
    val eventController: Event
) : InteropListener {

    override fun filter(e: InteropEvent): Boolean {
        JSONObject(e.message.string).let {
            return it.has("operation") && it.getString("operation") == "DelMessage"
        }
    }

    override fun processEvent(e: InteropEvent) {
        // A missing channelType or id makes getString throw. The catch below prints the exception,
        // and nothing is deleted.
        try {
            JSONObject(e.message.string).let {
                if (it.getString("channelType") == "Emergency") {
                    emergencyController.deleteMessage(it.getString("id"))
                } else if (it.getString("channelType") == "Event") {
                    eventController.deleteMessage(it.getString("id"))
                }
            }
        } catch (e: Exception){e.printStackTrace()}
    }
}
