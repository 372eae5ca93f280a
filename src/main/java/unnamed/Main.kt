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

        Emergency(server).let { emergency_controller ->
            Event(server).let { event_controller ->
                server.addListener(Channel(server, "/chat"))
                server.addListener(emergency_controller)
                server.addListener(event_controller)
                server.addListener(ConnectChannel)

                //interop
                server.addInteropListener(PostMessage(emergency_controller, event_controller))
                server.addInteropListener(DelMessage(emergency_controller, event_controller))
                server.addInteropListener(UpdMessage(emergency_controller, event_controller))
                server.addInteropListener(ConnectChannel)
            }
        }

        server.startServer()
        server.block()
    }
}
