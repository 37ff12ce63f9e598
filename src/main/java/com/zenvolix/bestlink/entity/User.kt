package com.zenvolix.bestlink.entity

/**
 * The signed-in user's profile as the server sends it (also a family member's, see RelativeDetail).
 * sex 1 is male; genderStr is its display text. Body values 0.0 and age 0 mean unset; sleepTarget
 * is in minutes.
 */
open class User(
    var uid: String = "",
    var token: String? = null,
    var userName: String? = null,
    var nickName: String? = null,
    var avatar: String? = null,
    var phone: String? = null,
    var email: String? = null,
    var idCard: String? = null,
    var birthday: String? = null,
    var sex: Int? = null,
    var age: Int = 0,
    var genderStr: String = "",
    var relation: String? = null,
    var height: Double = 0.0,
    var weight: Double = 0.0,
    var m62: Double = 0.0,
    var stepTarget: Int = 0,
    var sleepTarget: Int = 0,
    var calorieTarget: Int = 0,
    var distanceTarget: Int = 0
) {
    /**
     * Takes the profile fields of a freshly fetched copy; uid, token and the goals stay as they
     * are.
     */
    fun updateInfo(other: User) {
        userName = other.userName
        nickName = other.nickName
        avatar = other.avatar
        phone = other.phone
        email = other.email
        idCard = other.idCard
        birthday = other.birthday
        sex = other.sex
        age = other.age
        genderStr = other.genderStr
        relation = other.relation
        height = other.height
        weight = other.weight
        m62 = other.m62
    }
}
