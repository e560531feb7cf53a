/*
 * GET methods that call a full URL given by the caller and ignore the command's method and query.
 * RetrieveJobFileGetHttpMethod also streams the response body into an output stream instead of
 * reading it as text. Because processResponse parses whatever readAllFromResponse returns, it
 * returns a small JSON status object instead.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient.backend

import java.io.{InputStream, OutputStream}
import java.net.URL

import com.peltevex.gcpconnector.gcpapi.httpclient.GcpApiCommand
import com.peltevex.gcpconnector.gcpapi.httpclient.response.JsonResponse
import org.apache.commons.io.IOUtils

/**
 * Http get method but with individual url
 *
 * @param url the full url
 */
class CustomUrlGetHttpMethod(url: String) extends GetHttpMethod {

	override protected[backend] def newConnectionURL(cmd: GcpApiCommand): URL = new URL(url)

}

class RetrieveJobFileGetHttpMethod(url: String, outStream: OutputStream) extends CustomUrlGetHttpMethod(url) {

	override protected[backend] def readAllFromResponse(is: InputStream): String = {
		// copy input directly to output stream
		val buf: Array[Byte] = new Array(8 * 128 * 1024)
		try {
			IOUtils.copyLarge(is, outStream, buf)
		} catch {
			// A copy error comes back as failure JSON under status 200, so callRemote returns it
			// as the result instead of throwing. outStream is not closed here.
			case e: Exception => return JsonResponse.failureJson(e.getMessage).toString()
		}

		JsonResponse.successJson.toString()
	}

}
