// Stands in for Play services' ApiException (com.google.android.gms.common.api): a failed call and its status code.
package com.google.android.gms.common.api

class ApiException(val statusCode: Int) : Exception("$statusCode: ")
