/*
 * Binds the shared channel behaviour to URLs of the form /emergency/<sub>.
 */
package Channels

import seekdasky.kWebSocket.Server

class Emergency(server: Server) : AbstractChannel(server) {
    override val chanName = "emergency"
}
