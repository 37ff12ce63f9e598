/*
 * A Parcelable with no fields: writing puts the single int 1 into the parcel, and reading consumes
 * it and returns a new instance.
 */
package com.zenvolix.bestlink.entity

import android.os.Parcel
import android.os.Parcelable

class RiskAssessment: Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RiskAssessment> =
            object : Parcelable.Creator<RiskAssessment> {
                override fun createFromParcel(source: Parcel): RiskAssessment {
                    // This int must be read so the parcel position moves past what writeToParcel
                    // wrote.
                    source.readInt()
                    return RiskAssessment()
                }

                override fun newArray(size: Int): Array<RiskAssessment?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
