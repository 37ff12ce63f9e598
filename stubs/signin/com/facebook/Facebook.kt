// Stands in for the Facebook SDK core (com.facebook): no account is ever signed in (no current access token), and
// Graph requests, with no network to reach, complete at once with an empty response.
package com.facebook

import android.content.Intent
import android.os.Bundle
import org.json.JSONObject

class AccessToken private constructor(val userId: String, val isExpired: Boolean) {
    companion object {
        @JvmStatic
        fun getCurrentAccessToken(): AccessToken? = null
    }
}

/** Login results reach the callback straight from LoginManager, so nothing comes through here. */
class CallbackManager private constructor() {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = false

    object Factory {
        @JvmStatic
        fun create() = CallbackManager()
    }
}

interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT?)
    fun onCancel()
    fun onError(error: FacebookException?)
}

open class FacebookException(message: String? = null) : RuntimeException(message)

enum class HttpMethod { GET, POST, DELETE }

class GraphResponse(val request: GraphRequest, val jsonObject: JSONObject?)

class GraphRequest @JvmOverloads constructor(
    val accessToken: AccessToken?, val graphPath: String?, var parameters: Bundle? = null,
    val httpMethod: HttpMethod? = null, private val callback: Callback? = null
) {
    fun interface Callback {
        fun onCompleted(response: GraphResponse)
    }

    fun interface GraphJSONObjectCallback {
        fun onCompleted(obj: JSONObject?, response: GraphResponse?)
    }

    fun executeAsync() { callback?.onCompleted(GraphResponse(this, null)) }

    companion object {
        @JvmStatic
        fun newMeRequest(accessToken: AccessToken?, callback: GraphJSONObjectCallback?) =
            GraphRequest(accessToken, "me", null, HttpMethod.GET) { callback?.onCompleted(it.jsonObject, it) }
    }
}
