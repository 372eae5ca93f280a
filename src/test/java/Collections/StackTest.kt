/*
 * Checks that a Stack sized 2 drops its oldest entry when a third one is pushed.
 */
package Collections

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class StackTest {
    @Test
    fun oldestEntryGoesFirstPastTheSize() {
        val stack = Stack<Int>(2)
        stack.push(1)
        stack.push(2)
        stack.push(3)
        assertEquals(listOf(2, 3), stack.toList())
    }
}
