// Replacement for the kWebSocket library, which no registry serves: only what this project calls.
package seekdasky.kWebSocket.Listeners

import seekdasky.kWebSocket.Client
import seekdasky.kWebSocket.Event
import seekdasky.kWebSocket.InteropEvent

abstract class AsynchronousListener {
    abstract fun filter(c: Client): Boolean
    abstract fun processConnection(c: Client)
    abstract fun processEvent(e: Event)
    abstract fun processClosed(e: Event)
}

interface InteropListener {
    fun filter(e: InteropEvent): Boolean
    fun processEvent(e: InteropEvent)
}
