/*
 * Holds a SIM card management flag persisted in the device MMKV store under sim_card_management,
 * defaulting to false.
 */
package com.zenvolix.bestlink.tools

import com.zenvolix.bestlink.basic.GlobalVar
import com.zenvolix.bestlink.mmkv.boolean_

object SimCardManager {
    private const val SIM_CARD_MANAGEMENT_ENTRANCE = "sim_card_management"
    var canManageSimCard by boolean_(GlobalVar.obtain().deviceMMKV,SIM_CARD_MANAGEMENT_ENTRANCE,false)
    /**
     * Returns false without reading the stored canManageSimCard property.
     */
    fun canManageSimCard(): Boolean {
        return false
    }
    fun fetchSimCardStatus(): Int{
        return 0
    }
    fun fetchCallingAndDataPackage() {

    }
    fun fetchSubscribePackage(){

    }
    fun subscribePackage(packageId: String){

    }
    fun subscribeDataOrCallingPackage(){

    }
}
