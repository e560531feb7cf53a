/*
 * Sends GCP API commands over HTTP and can replace the JVM-wide default HTTPS socket factory. Each
 * call builds a fresh HTTP method from the command, prepares it with the shared configuration,
 * then delegates the request and returns its JSON object. The socket factory change only affects
 * HttpsURLConnection instances opened after it runs.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient.backend

import net.liftweb.json.JsonAST.JObject

import org.slf4j.LoggerFactory

import com.peltevex.gcpconnector.gcpapi.httpclient.GcpApiCommand
import com.peltevex.gcpconnector.gcpapi.httpclient.GcpClientException
import com.peltevex.gcpconnector.factory.GcpConfigFactory

object HttpClientBackend {
	private val log = LoggerFactory.getLogger(getClass)

	def installTrustAllCertsManager() {
		import javax.net.ssl._

		try {
			val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
			// A null keystore makes the factory fall back to the platform's default trust store.
			tmf.init(null: java.security.KeyStore)
			val tm = tmf.getTrustManagers()
			val sc = SSLContext.getInstance("TLS")
			sc.init(null, tm, new java.security.SecureRandom())
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory())
		} catch {
			// Failures are only logged; because the default factory is set last, an earlier
			// exception leaves the previous factory in place.
			case e: Exception =>
				log.error(e.getMessage, e)
		}
	}
}

/**
 * Allows to send GcpApiCommands to Google GCP API
 */
class HttpClientBackend extends ClientBackend {
	private val log = LoggerFactory.getLogger(getClass)

	@throws(classOf[GcpClientException])
	def callRemote(cmd: GcpApiCommand, headerFields: List[(String, String)]): JObject = {
		log.debug("Doing GCP request: " + cmd.method)

		val method = cmd.newHttpMethod
		// Preparing comes before the remote call so the request is built with the current
		// configuration.
		method.prepare(GcpConfigFactory.get)

		val response = method.callRemote(cmd, headerFields)

		log.debug("Doing GCP request...done")
		return response
	}
}
