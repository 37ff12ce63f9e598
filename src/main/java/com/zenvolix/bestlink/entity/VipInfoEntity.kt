/*
 * Carries a user's membership state, quotas, device binding and bound-doctor details as an
 * immutable record, and derives free-membership eligibility and a full doctor avatar address from
 * it.
 */
package com.zenvolix.bestlink.entity

data class VipInfoEntity(
    val vipDuid                : String?,
    val vipType                : Int?,
    val userName               : String,
    val vipState               : Int,
    val effectiveDate          : Long?,
    val repostMonthNumber      : Int?,
    val repostInterpretNumber : Int?,
    val ecgNumber              : Int?,
    val ecgPrice               : Number?,
    val isBindingDevice        : Boolean,
    val isRegisterWithOneYear  : Boolean,
    val hasBindDoctor          : Boolean,
    val hospitalName           : String?,
    val departmentName         : String?,
    val deptId                 : Long,
    val doctorAvatar           : String?,
    val doctorName             : String?,
    val doctorTechnical        : String?
){
    /**
     * True only when vipState is not 1 and isRegisterWithOneYear holds, e.g. vipState 0 with the
     * flag set gives true.
     */
    fun getFreeMemberQualifications() = vipState != 1 && isRegisterWithOneYear

    /**
     * orEmpty keeps a null avatar from turning into the text null after the fixed prefix.
     */
    fun getRealDoctorAvatar() = "https://api.vendor.example/admin${doctorAvatar.orEmpty()}"
}
