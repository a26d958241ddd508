// Stand-in for the host runtime's script base types (io.dcloud.uts): only what the rich-text module calls.
package io.dcloud.uts

open class UTSArray<E> : ArrayList<E>() {
    val length: Number get() = size
    fun includes(element: E): Boolean = contains(element)
}

fun <E> _uA(vararg items: E): UTSArray<E> = UTSArray<E>().apply { addAll(items) }

open class Set<E>(items: UTSArray<E>) {
    private val items = LinkedHashSet(items)
    fun has(item: E): Boolean = items.contains(item)
}

/** A script Map: forEach hands each entry on as (value, key). */
open class Map<K, V>(private val entries: kotlin.collections.Map<K, V>) {
    fun forEach(callback: (value: V, key: K) -> Unit) = entries.forEach { (key, value) -> callback(value, key) }
}

/** A script object; the host fills it with set. */
open class UTSJSONObject {
    private val values = LinkedHashMap<String, Any?>()
    operator fun get(key: String): Any? = values[key]
    operator fun set(key: String, value: Any?) { values[key] = value }
    fun toMap(): Map<String, Any?> = Map(values)
    override fun toString(): String = values.toString()
}

object UTSAndroid {
    fun `typeof`(value: Any?): String = when (value) {
        is String -> "string"
        is Number -> "number"
        is Boolean -> "boolean"
        is Function<*> -> "function"
        else -> "object"
    }
}

fun <E> resolveUTSValueIterator(value: Iterable<E>): Iterable<E> = value

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

/** A number as a script prints it: 120.0 is "120". */
fun Any?.toString(radix: Number): String =
    if (this is Number && toDouble() == toLong().toDouble()) java.lang.Long.toString(toLong(), radix.toInt()) else toString()

operator fun Number.plus(other: String): String = toString(10) + other
