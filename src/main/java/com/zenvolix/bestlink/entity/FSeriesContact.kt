/*
 * Holds one contact's name and phone number, both possibly null.
 */
package com.zenvolix.bestlink.entity

data class FSeriesContact(var contactName:String?, var contactPhone:String?)
