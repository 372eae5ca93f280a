/*
 * Handles interop lines whose operation is UpdMessage. It builds a new Message holding only the
 * new text and id, plus the type for Event channels, and passes it to the emergency or event
 * controller's updateMessage, chosen by channelType.
 */
package Interop

import Channels.Emergency
import Channels.Event

import Collections.Message

import seekdasky.kWebSocket.InteropEvent
import seekdasky.kWebSocket.Listeners.InteropListener

import org.json.JSONObject

internal class UpdMessage(
    val emergencyController: Emergency,
    val eventController: Event
) : InteropListener {

    override fun filter(e: InteropEvent): Boolean {
        JSONObject(e.message.string).let {
            return it.has("operation") && it.getString("operation") == "UpdMessage"
        }
    }

    override fun processEvent(e: InteropEvent) {
        // A missing message, id or channelType throws before any controller is called; the
        // exception is printed and the line is dropped.
        try {
            JSONObject(e.message.string).let {
                // This Message has no user or location, and its timestamp is the current time, not
                // the stored message's.
                val message = Message()

                message.setMessage(it.getString("message"))
                message.setId(it.getString("id"))

                if (it.getString("channelType") == "Emergency") {
                    emergencyController.updateMessage(message)
                } else if (it.getString("channelType") == "Event") {
                    // Only Event updates read type, so an Event line without type throws here and
                    // is not applied.
                    message.setType(it.getInt("type"))
                    eventController.updateMessage(message)
                }
            }
        } catch (e: Exception){e.printStackTrace()}
    }
}
