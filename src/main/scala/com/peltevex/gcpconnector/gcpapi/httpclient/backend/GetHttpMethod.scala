/*
 * Sends GET requests with no body. All parameters travel in the URL query that the base class
 * builds.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient.backend

import java.net.{HttpURLConnection, URL}

import com.peltevex.gcpconnector.gcpapi.httpclient.GcpApiCommand

class GetHttpMethod extends AbstractHttpMethod {

    def connect(httpConn: HttpURLConnection):Unit = {
		httpConn.connect()
	}

	def sendRequest(httpConn: HttpURLConnection, cmd: GcpApiCommand):Unit = {
		// no payload. everything in url query
	}

	override def newHttpConnection(url: URL): HttpURLConnection = {
		val httpConn = super.newHttpConnection(url)
		httpConn.setRequestMethod("GET")
		httpConn.setRequestProperty("Content-Length", "0")
		// getPort returns -1 when the URL names no port, so host h gives "h:-1".
		httpConn.setRequestProperty("Host", url.getHost + ':' + url.getPort)
		httpConn.setDoOutput(false)
		httpConn.setDoInput(true)
		httpConn
	}

}
