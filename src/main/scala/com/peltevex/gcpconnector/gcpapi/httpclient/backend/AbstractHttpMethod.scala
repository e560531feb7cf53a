package com.peltevex.gcpconnector.gcpapi.httpclient.backend

import java.io.{BufferedReader, IOException, InputStream, InputStreamReader}
import java.net.{HttpURLConnection, MalformedURLException, URL, URLConnection}

import com.peltevex.gcpconnector.factory.WebProxyFactory
import net.liftweb.json.{JNull, JObject, parse}
import com.peltevex.gcpconnector.gcpapi.httpclient.{GcpApiCommand, GcpClientException, GcpConfig, GcpRequestForbiddenException}

abstract class AbstractHttpMethod {
	private val log = org.slf4j.LoggerFactory.getLogger(getClass)

	/**
	 * the http client config
	 */
	private[backend] var config: GcpConfig = _

	/**
	 * Sets the client config to this class
	 *
	 * @param config the client config to use when calling remote methods
	 */
	def prepare(config: GcpConfig): Unit = this.config = config


	/**
	 * Call remote GCP backend
	 *
	 * @param cmd the request to execute against the remote GCP API
	 * @return backend result
	 */
	@throws(classOf[GcpClientException])
	@throws(classOf[GcpRequestForbiddenException])
	def callRemote(cmd: GcpApiCommand, headerFields: List[(String, String)] = Nil): JObject = {
		// Declared outside the try so the finally block can disconnect a connection that was
		// opened even when a later step fails.
		var httpConn: HttpURLConnection = null
		try {
			val url = newConnectionURL(cmd)
			log.debug("URI: " + url)

			httpConn = newHttpConnection(url)
			applyHeaderFields(httpConn, headerFields)

			connect(httpConn)

			sendRequest(httpConn, cmd)

			val resp = processResponse(httpConn)
			// Any code other than 200 is a failure. 403 gets its own exception type so callers can
			// tell a forbidden request apart.
			if (!resp.isSuccess) {
				resp.code match {
					case 403 => throw new GcpRequestForbiddenException(resp.msg)
					case _ => throw new GcpClientException("Error on making Gcp API request! Error code: " + resp.code + " Error message: " + resp.msg)
				}
			} else {
				// all fine
				resp.json
			}
		} catch {
			// Must stay before the IOException case, since MalformedURLException is a subclass of
			// it.
			case e: MalformedURLException =>
				val msg = "Malformed URL: " + e.getMessage
				log.error(msg)
				throw new GcpClientException(msg, e)
			case e: IOException =>
				val msg = "Error on Http get method: " + newConnectionURL(cmd)
				log.error(msg)
				throw new GcpClientException(msg, e)
			// An empty body or a JSON value that isn't an object.
			case e: ClassCastException =>
				val msg = "No JSON object in response: " + newConnectionURL(cmd)
				log.error(msg)
				throw new GcpClientException(msg, e)
		} finally {
			if (httpConn != null) {
				disconnect(httpConn)
			}
		}
	}

	/**
	 * Reads config, so prepare must have been called first, or this throws a NullPointerException.
	 */
	protected[backend] def newConnectionURL(cmd: GcpApiCommand): URL = {
		var uriString: String = config.CLOUDPRINT_URL + "/" + cmd.method
		// PostHttpMethod subclasses get no query string; every other method carries cmd's
		// parameters in the URL.
		if (!this.isInstanceOf[PostHttpMethod]) {
			uriString += "?"
			uriString += cmd.toQueryString
		}
		new URL(uriString)
	}

	protected[backend] def newHttpConnection(url: URL): HttpURLConnection = {
		url.openConnection(WebProxyFactory.get().newProxy()).asInstanceOf[HttpURLConnection]
	}

	protected[backend] def applyHeaderFields(hc: URLConnection, headerFields: List[(String, String)]): Unit = {
		headerFields.foreach { it =>
			hc.setRequestProperty(it._1, it._2)
		}
	}

	// ////// TEMPLATE METHODS ////////

	protected[backend] def connect(httpConn: HttpURLConnection): Unit

	protected[backend] def disconnect(httpConn: HttpURLConnection): Unit = httpConn.disconnect()

	protected[backend] def sendRequest(httpConn: HttpURLConnection, cmd: GcpApiCommand): Unit

	protected[backend] def processResponse(httpConn: HttpURLConnection): GcpHttpResponse = {
		// On a non-200 response the body is never read, and "{}" parses to an empty JObject.
		var jsonResponse: String = "{}" //  empty json as default value

		val responseCode: Int = httpConn.getResponseCode
		val responseMsg: String = httpConn.getResponseMessage

		if (responseCode != GcpHttpResponse.SuccessResponse) {
			log.error("ERROR: no OK in response: " + responseMsg)
		} else {
			// response code is 200, so read it from input stream
			jsonResponse = readAllFromResponse(httpConn.getInputStream)
		}

		new GcpHttpResponse(responseCode, responseMsg, (if (jsonResponse.isEmpty) JNull else parse(jsonResponse)).asInstanceOf[JObject])
	}

	protected[backend] def readAllFromResponse(is: InputStream): String = {
		val reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))
		val lines = new StringBuilder()

		// Joins lines with "\n" between them and none at the end. Original line terminators are
		// not preserved, and decoding uses UTF-8, the charset of JSON.
		var s = reader.readLine()
		while (s != null) {
			lines.append(s)
			s = reader.readLine()
			if (s != null)
				lines.append("\n")
		}
		reader.close()

		lines.toString()
	}
}
