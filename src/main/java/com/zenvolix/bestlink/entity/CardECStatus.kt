package com.zenvolix.bestlink.entity

/** Account-opening state of an F-series SIM card (/recharge/lines/get-ecv5-real-status); no field is read yet. */
class CardECStatus
