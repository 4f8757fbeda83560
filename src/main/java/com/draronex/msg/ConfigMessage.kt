/*
 * Replies to the Cordova 'onBuildTypes' request with a fixed build-label string under code 0. Any
 * other func name, or a JSONException while reading it, yields setResultError, and null args get
 * no reply.
 */
package com.draronex.msg

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaArgs
import org.json.JSONException
import org.json.JSONObject

class ConfigMessage:BaseMessage() {
    override fun Init(callbackContext: CallbackContext?) {

    }

    override fun execute(args: CordovaArgs?) {
        if (args != null) {
            try {
                when (args.getJSONObject(0)?.getString("func")) {
                    "onBuildTypes" -> onBuildTypes()
                    else -> setResultError()
                }
            } catch (e: JSONException) {
                setResultError()
            }
        }
    }

    private fun onBuildTypes() {
        // Nothing beyond 'func' is read from args, so every call returns the same object contents.
        val jsonObject = JSONObject()
        jsonObject.put("code",0)
        jsonObject.put("data","V2.4.2 _2024-04-17 20:57:28")
        jsonObject.put("msg","SUCCESS")
        setResult(jsonObject)
    }

}
