/*
 * Binds the shared channel behaviour to URLs of the form /event/<sub>.
 */
package Channels

import seekdasky.kWebSocket.Server

class Event(server: Server) : AbstractChannel(server) {
    override val chanName = "event"
}
