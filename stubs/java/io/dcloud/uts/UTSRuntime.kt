// Stand-in for the uni-app x UTS runtime library io.dcloud.uts (the host is not to be had): the object, JSON
// object, callback and Map types, the array/object literal builders, JSON.stringify, console, and JS timers
// run on the main looper.
package io.dcloud.uts

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

annotation class JsonNotNull

open class UTSObject

/** A JS object: keys set on it, plus the fields of an object-literal subclass. */
open class UTSJSONObject {
    private val props = LinkedHashMap<String, Any?>()

    operator fun get(key: String): Any? = toMap()[key]

    operator fun set(key: String, value: Any?) {
        props[key] = value
    }

    internal fun toMap(): LinkedHashMap<String, Any?> = fieldsOf(this, UTSJSONObject::class.java).apply { putAll(props) }
}

/** A JS function handed in by the host. */
abstract class UTSCallback {
    abstract fun invoke(vararg args: Any?): Any?
}

/** A JS Map built from [key, value] pairs; number keys match by value. */
open class Map<K, V>(entries: List<List<Any?>>) {
    private val entries = LinkedHashMap<K, V>()

    init {
        @Suppress("UNCHECKED_CAST")
        for (e in entries) this.entries[e[0] as K] = e[1] as V
    }

    fun get(key: K): V? = entries.entries.firstOrNull {
        it.key == key || (it.key is Number && key is Number && numberEquals(it.key as Number, key))
    }?.value
}

fun <T> _uA(vararg items: T): ArrayList<T> = arrayListOf(*items)

fun _uO(vararg pairs: Pair<String, Any?>): UTSJSONObject = UTSJSONObject().apply { for (p in pairs) set(p.first, p.second) }

object JSON {
    fun stringify(value: Any?): String = when (value) {
        null -> "null"
        is String -> org.json.JSONObject.quote(value)
        is Number, is Boolean -> value.toString()
        is UTSJSONObject -> objectText(value.toMap())
        is kotlin.collections.Map<*, *> -> objectText(value)
        else -> objectText(fieldsOf(value, Any::class.java))
    }

    private fun objectText(m: kotlin.collections.Map<*, *>) = m.entries.filter { it.value !is Function<*> && it.value !is UTSCallback }
        .joinToString(",", "{", "}") { org.json.JSONObject.quote(it.key.toString()) + ":" + stringify(it.value) }
}

/** Instance fields of o's classes below stop, subclass first. */
internal fun fieldsOf(o: Any, stop: Class<*>): LinkedHashMap<String, Any?> {
    val out = LinkedHashMap<String, Any?>()
    var c: Class<*>? = o.javaClass
    while (c != null && c != stop && c != Any::class.java) {
        for (f in c.declaredFields) {
            if (Modifier.isStatic(f.modifiers) || f.isSynthetic || f.name.contains('$')) continue
            f.isAccessible = true
            out.putIfAbsent(f.name, f.get(o))
        }
        c = c.superclass
    }
    return out
}

object console {
    fun log(vararg args: Any?) {
        Log.i("console", args.joinToString(" ") { if (it is String) it else JSON.stringify(it) })
    }
}

private val timers = ConcurrentHashMap<Int, Pair<Handler, Runnable>>()
private val timerIds = AtomicInteger()

fun setTimeout(callback: () -> Unit, timeout: Number?): Number {
    val id = timerIds.incrementAndGet()
    val h = Handler(Looper.getMainLooper())
    val r = Runnable { timers.remove(id); callback() }
    timers[id] = h to r
    h.postDelayed(r, timeout?.toLong() ?: 0L)
    return id
}

fun setInterval(callback: () -> Unit, timeout: Number?): Number {
    val id = timerIds.incrementAndGet()
    val h = Handler(Looper.getMainLooper())
    val ms = timeout?.toLong() ?: 0L
    val r = object : Runnable {
        override fun run() {
            h.postDelayed(this, ms)
            callback()
        }
    }
    timers[id] = h to r
    h.postDelayed(r, ms)
    return id
}

/**
 * There is no clearTimeout here, unlike the UTS runtime. Timeouts and intervals share one id map,
 * so clearInterval also cancels a pending setTimeout. A timeout that has already fired has left
 * the map, so clearing it does nothing.
 */
fun clearInterval(id: Number?) {
    val t = if (id == null) null else timers.remove(id.toInt())
    if (t != null) t.first.removeCallbacks(t.second)
}

fun inc(n: Number): Number = if (n is Int) n + 1 else n.toDouble() + 1

fun numberEquals(a: Number?, b: Number?): Boolean = if (a == null || b == null) a == b else a.toDouble() == b.toDouble()
