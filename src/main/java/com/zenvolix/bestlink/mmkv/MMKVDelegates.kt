package com.zenvolix.bestlink.mmkv

import com.tencent.mmkv.MMKV
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A property stored in this MMKV under one key: every read decodes it, every write encodes it. */
private fun <T> MMKV.stored(read: MMKV.() -> T, write: MMKV.(T) -> Unit) = object : ReadWriteProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = read()
    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = write(value)
}

fun MMKV.boolean(key: String, def: Boolean = false) = stored({ decodeBool(key, def) }, { encode(key, it) })
fun MMKV.int(key: String, def: Int = 0) = stored({ decodeInt(key, def) }, { encode(key, it) })
fun MMKV.long(key: String, def: Long = 0L) = stored({ decodeLong(key, def) }, { encode(key, it) })
fun MMKV.double(key: String, def: Double = 0.0) = stored({ decodeDouble(key, def) }, { encode(key, it) })
fun MMKV.string(key: String, def: String? = null) = stored({ decodeString(key, def) }, { encode(key, it) })
fun MMKV.boolean_(key: String, def: Boolean = false) = boolean(key, def)
fun MMKV.int_(key: String, def: Int = 0) = int(key, def)

// The same delegates with the store passed first.
@JvmName("booleanIn") fun boolean(mmkv: MMKV, key: String, def: Boolean) = mmkv.boolean(key, def)
@JvmName("stringIn") fun string(mmkv: MMKV, key: String, def: String?) = mmkv.string(key, def)
@JvmName("booleanIn_") fun boolean_(mmkv: MMKV, key: String, def: Boolean) = mmkv.boolean(key, def)
@JvmName("intIn_") fun int_(mmkv: MMKV, key: String, def: Int) = mmkv.int(key, def)
