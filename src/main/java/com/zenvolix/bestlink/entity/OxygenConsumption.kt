package com.zenvolix.bestlink.entity

/** Oxygen consumption of a sport record; the app reads none of its fields. */
class OxygenConsumption
