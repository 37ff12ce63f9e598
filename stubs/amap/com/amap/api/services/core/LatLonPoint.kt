// Stands in for AMap search's LatLonPoint (com.amap.api.services.core): a coordinate for search queries.
package com.amap.api.services.core

class LatLonPoint(var latitude: Double, var longitude: Double)
