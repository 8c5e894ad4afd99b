// Stand-in for the Haxe Brotli encoder port: the Haxe runtime's Array.
package haxe.root

class Array<T> {
    private val items = ArrayList<T?>()

    fun push(x: T): Int {
        items.add(x)
        return items.size
    }

    fun __get(i: Int): T? = items.getOrNull(i)

    // As in Haxe, writing past the end fills the gap with null.
    fun __set(i: Int, v: T) {
        while (items.size <= i) items.add(null)
        items[i] = v
    }
}
