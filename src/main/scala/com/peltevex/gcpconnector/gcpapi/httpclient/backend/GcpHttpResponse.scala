/*
 * Holds an HTTP status code, its message and the parsed JSON body. Success means status 200
 * exactly.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient.backend

import net.liftweb.json.JObject
import com.peltevex.gcpconnector.gcpapi.httpclient.backend.GcpHttpResponse.SuccessResponse

class GcpHttpResponse(val code: Int, val msg: String, val json: JObject) {
	def isSuccess: Boolean = code == SuccessResponse
}

object GcpHttpResponse {
	val SuccessResponse: Int = 200
}
