/*
 * End-to-end tests of emergency and event channels. Each client is logged in with login, and its
 * history message is then discarded. Messages are sent either over the client's websocket or
 * through a fresh InteropClient. Each broadcast is checked by its add, upd and del maps with
 * assertFields.
 */
package Channels

import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import unnamed.InteropClient
import unnamed.added
import unnamed.assertFields
import unnamed.login

class ChannelTest {
    @Test
    fun emergencyMessagesReachTheirChannelAndItsHistory() {
        // Reading the history here means the next call to next() returns the broadcast.
        val sender = login("/emergency/lyon", "dave").also { it.next() }
        val elsewhere = login("/emergency/nice", "erin").also { it.next() }
        sender.send("""{"message":"fire","location":[1.5,2]}""")
        val broadcast = sender.next()
        assertFields("""{"error":false,"upd":[],"del":[]}""", broadcast)
        // The expected location is written as 2.0, because the websocket path keeps coordinates as
        // floats and the comparison is on JSON text.
        assertFields("""{"user":"dave","message":"fire","location":[1.5,2.0]}""", broadcast.added())
        // A channel of the same kind but another city must receive nothing within 300 ms.
        elsewhere.assertNothing()
        // A client who joins later finds the message in its history.
        assertFields("""{"user":"dave","message":"fire"}""", login("/emergency/lyon", "frank").next().added())
    }

    @Test
    fun eventMessagesKeepTheirType() {
        val sender = login("/event/lyon", "gus").also { it.next() }
        sender.send("""{"message":"concert","location":[3,4.25],"type":3}""")
        assertFields("""{"user":"gus","type":3,"location":[3.0,4.25]}""", sender.next().added())
    }

    @Test
    fun interopPostMessageReachesTheNamedChannelOrEveryChannelOfItsType() {
        val emergency = login("/emergency/paris", "gina").also { it.next() }
        val event = login("/event/paris", "hal").also { it.next() }
        val otherEvent = login("/event/rome", "ivy").also { it.next() }
        InteropClient().send("""{"operation":"PostMessage","channelType":"Emergency","channelName":"paris","location":[1,2],"message":"flood","username":"rescue","id":"p1"}""")
        assertFields("""{"id":"p1","user":"rescue","message":"flood","location":[1,2]}""", emergency.next().added())
        event.assertNothing()

        // An empty channelName reaches every Event channel, so both paris and rome receive it
        // while the emergency channel does not.
        InteropClient().send("""{"operation":"PostMessage","channelType":"Event","channelName":"","location":[1,2],"message":"fair","username":"town","id":"p2","type":2}""")
        assertFields("""{"id":"p2","type":2}""", event.next().added())
        assertFields("""{"id":"p2","type":2}""", otherEvent.next().added())
        emergency.assertNothing()
    }

    @Test
    fun interopDelMessageRemovesAMessage() {
        val client = login("/emergency/oslo", "jack").also { it.next() }
        client.send("""{"message":"gone soon","location":[0,0]}""")
        // The broadcast's add map holds a single key, which is the new message's id.
        val id = client.next().getJSONObject("add").keys().next()
        InteropClient().send("""{"operation":"DelMessage","channelType":"Emergency","id":"$id"}""")
        val deleted = client.next()
        // A deletion broadcast has empty add and upd maps and carries the id under del.
        assertFields("""{"error":false,"add":[],"upd":[]}""", deleted)
        assertTrue(deleted.getJSONObject("del").has(id))
        assertFalse(login("/emergency/oslo", "kim").next().getJSONObject("add").has(id))
    }

    @Test
    fun interopUpdMessageKeepsUserLocationAndTimestamp() {
        val client = login("/event/bern", "leo").also { it.next() }
        client.send("""{"message":"concert","location":[5.5,6],"type":1}""")
        val original = client.next().added()
        val id = original.getString("id")
        // The update line carries no user, location or timestamp, yet the check below expects the
        // original values of all three.
        InteropClient().send("""{"operation":"UpdMessage","channelType":"Event","id":"$id","message":"moved","type":2}""")
        val updated = client.next()
        assertFields("""{"error":false,"add":[],"del":[]}""", updated)
        // The timestamp must equal the original's exact millisecond value.
        assertFields(
            """{"user":"leo","message":"moved","type":2,"location":[5.5,6],"timestamp":${original.getLong("timestamp")}}""",
            updated.getJSONObject("upd").getJSONObject(id)
        )
    }
}
