/*
 * End-to-end tests of the /connect name service and the /chat room. Guests get unique GuestN names
 * over the websocket, while named users are granted only through an interop Connect. A chat client
 * must send a granted name before anything else; after that it gets the history and every later
 * broadcast.
 */
package unnamed

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ChatTest {
    @Test
    fun connectGivesGuestNamesAndRefusesUsers() {
        val client = WsClient("/connect")
        client.send("""{"type":"guest"}""")
        client.next().let {
            assertEquals(false, it.get("error"))
            assertTrue(it.getString("name").matches(Regex("Guest\\d+")))
        }
        // All 501 names must differ; collecting them into a set catches any repeat.
        val names = (0..500).map { client.send("""{"type":"guest"}"""); client.next().getString("name") }
        assertEquals(501, names.toSet().size)
        // A user name cannot be requested over the websocket; the reply points to the REST API.
        client.send("""{"type":"user"}""")
        assertTrue(client.next().getString("error").contains("please use the REST API"))
        client.send("not json")
        assertEquals(true, client.next().get("error"))
    }

    @Test
    fun interopConnectGrantsNames() {
        val interop = InteropClient()
        // This line must get no reply, since the next read is expected to be the Connect answer.
        interop.send("not json")
        interop.send("""{"operation":"Connect","type":"user","name":"alice"}""")
        assertFields("""{"error":false,"name":"alice"}""", interop.next())
        // A guest Connect ignores the empty name and is given a GuestN name.
        interop.send("""{"operation":"Connect","type":"guest","name":""}""")
        assertTrue(interop.next().getString("name").matches(Regex("Guest\\d+")))
    }

    @Test
    fun chatNeedsAGrantedNameAndBroadcastsToLoggedInClients() {
        val stranger = WsClient("/chat")
        stranger.send("""{"message":"hi"}""")
        assertEquals("You must send your credential before sending anything else", stranger.next().getString("error"))
        // A name that was never granted is refused.
        stranger.send("""{"name":"never-granted"}""")
        assertEquals("Invalid credentials", stranger.next().getString("error"))

        val guestName = WsClient("/connect").apply { send("""{"type":"guest"}""") }.next().getString("name")
        val guest = WsClient("/chat")
        guest.send("""{"name":"$guestName"}""")
        // A granted name gets two replies: the login acknowledgement, then the history.
        assertEquals(false, guest.next().get("error"))
        assertEquals(false, guest.next().get("error"))
        val bob = login("/chat", "bob")
        assertTrue(bob.next().has("msg"))

        bob.send("""{"message":"hello"}""")
        val expected = """{"msg":[["bob","hello"]],"error":false}"""
        // The broadcast reaches every logged-in client, the sender included, but not the stranger
        // who never logged in.
        assertFields(expected, guest.next())
        assertFields(expected, bob.next())
        stranger.assertNothing()

        val late = login("/chat", "carol")
        // A later client finds the message in its history as a name and text pair.
        assertTrue(late.next().getJSONArray("msg").toList().contains(listOf("bob", "hello")))
    }
}
