/*
 * Keeps at most size elements in insertion order: push appends and, once full, evicts the oldest
 * through pull, so the list behaves as a bounded first-in-first-out buffer.
 */
package Collections

class Stack<T>(val size: Int) {
    var items = mutableListOf<T>()

    val isEmpty: Boolean
        get() = items.isEmpty()

    fun count(): Int = items.size

    override fun toString(): String = items.toString()

    // when full, the oldest element is dropped before adding the new one
    fun push(element: T) {
        if (items.size == size) {
            pull()
        }
        items.add(element)
    }

    fun pull(): T? {
        if (isEmpty) return null
        return items.removeAt(0)
    }

    operator fun set(index: Int, item: T) {
        items[index] = item
    }

    fun remove(item: T) {
        this.items.remove(item)
    }

    fun toList(): List<T> {
        // Returns a copy, so callers can loop over it while the original is changed.
        return this.items.toMutableList()
    }
}
