/*
 * Starts the websocket server on all interfaces at port 9999 and an interop server on localhost
 * port 9998. It registers the /chat room, both controllers, ConnectChannel and three interop
 * message handlers, then blocks.
 */
package unnamed

import Channels.Emergency
import Channels.Event

import Interop.DelMessage
import Interop.PostMessage
import Interop.UpdMessage

import seekdasky.kWebSocket.Server

fun main(args: Array<String>) {
    Server("0.0.0.0", 9999, null).let { server ->
        server.startInteropServer("localhost", 9998)

        Emergency(server).let { emergencyController ->
            Event(server).let { eventController ->
                server.addListener(Channel(server, "/chat"))
                server.addListener(emergencyController)
                server.addListener(eventController)
                server.addListener(ConnectChannel)

                //interop
                server.addInteropListener(PostMessage(emergencyController, eventController))
                server.addInteropListener(DelMessage(emergencyController, eventController))
                server.addInteropListener(UpdMessage(emergencyController, eventController))
                // The same ConnectChannel object serves both servers, so websocket guests and
                // interop grants share one pending list.
                server.addInteropListener(ConnectChannel)
            }
        }

        server.startServer()
        server.block()
    }
}
