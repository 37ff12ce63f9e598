package com.zenvolix.bestlink.entity

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson

/**
 * Parcels an entity as its Gson JSON, the same form the server sends, so every field crosses an
 * Intent or a Bundle. Each subclass declares `@JvmField val CREATOR = jsonCreator<Itself>()`.
 */
abstract class JsonParcelable : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))
}

inline fun <reified T> jsonCreator() = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = Gson().fromJson(source.readString(), T::class.java)

    override fun newArray(size: Int) = arrayOfNulls<T>(size)
}
