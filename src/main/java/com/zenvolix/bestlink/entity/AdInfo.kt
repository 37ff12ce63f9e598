package com.zenvolix.bestlink.entity

/**
 * A pop-up advert; it travels to PopUpAdvertiseDialog in its arguments.
 */
data class AdInfo(val pictureUrl: String? = null, val link: String? = null) : JsonParcelable() {
    companion object {
        @JvmField
        val CREATOR = jsonCreator<AdInfo>()
    }
}
