/*
 * Callback contract that receives either a response string or an error string.
 */
package com.dorsaren.core.network

interface RequestCallback {
    fun onSuccess(response: String)
    fun onFailure(error: String)
}
