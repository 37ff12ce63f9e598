package com.zenvolix.bestlink.entity

/** Real-name link of an F-series SIM card (/recharge/lines/get-ecv5-real-links); no field is read yet. */
class CardECLink
