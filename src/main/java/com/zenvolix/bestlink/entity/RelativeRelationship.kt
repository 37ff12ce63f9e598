package com.zenvolix.bestlink.entity

data class RelativeRelationship(val relationShip: String)
