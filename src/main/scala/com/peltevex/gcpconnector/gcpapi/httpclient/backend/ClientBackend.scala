package com.peltevex.gcpconnector.gcpapi.httpclient.backend

import net.liftweb.json.JObject
import com.peltevex.gcpconnector.gcpapi.httpclient.{GcpApiCommand, GcpClientException}

/**
 * Returns the parsed JSON object of a successful call. Failures surface as GcpClientException.
 */
trait ClientBackend {

	/**
	 * Call remote GCP backend
	 *
	 * @param cmd the request to execute against the remote GCP API
	 * @return backend result
	 */
	@throws(classOf[GcpClientException])
	def callRemote(cmd: GcpApiCommand, headerFields: List[(String, String)] = Nil): JObject
}
