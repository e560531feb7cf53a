/*
 * Each method sends one cloud print operation through a single shared backend and wraps the raw
 * result in a typed response object. A method builds a command object, pairs it with the headers
 * that operation needs, and passes both to backend.callRemote. The proxy name and OAuth client id
 * are read from GcpConfigFactory on every call, not cached here. Access tokens are passed in per
 * call and never stored.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient

import java.io.OutputStream

import com.peltevex.gcpconnector.factory.GcpConfigFactory
import com.peltevex.gcpconnector.gcpapi.httpclient.backend._
import com.peltevex.gcpconnector.gcpapi.httpclient.response._
import com.peltevex.gcpconnector.gcpapi.httpclient.util.JobStatus
import org.slf4j.LoggerFactory

/**
 * Holds no credentials: every authorized call sends its token as an Authorization header of the
 * form "OAuth " followed by the token.
 */
class GcpHttpClient extends IGcpClient {

	private val log = LoggerFactory.getLogger(getClass)
	/**
	 * One backend per client instance, shared by every call below.
	 */
	private val backend = new HttpClientBackend

	/**
	 * Registration sends no Authorization header; the capabilities text goes to
	 * RegisterPrinterCommand together with the configured proxy name.
	 */
	def registerPrinter(printerName: String, capabilities: String): JsonRegisterPrinterResponse = {
		val cmd = new RegisterPrinterCommand(printerName,
			GcpConfigFactory.get().proxy, capabilities)
		val resp = backend.callRemote(cmd)
		val jsonResp = new JsonRegisterPrinterResponse(resp)
		// getOrElse gives a fallback text for each optional field, so a sparse response is still
		// logged without throwing; these lines affect only debug output.
		log.debug("success: " + jsonResp.isSuccess.getOrElse("unknown"))
		log.debug("message: " + jsonResp.message.getOrElse("none"))
		log.debug("registration_token: " + jsonResp.regToken.getOrElse("none"))
		log.debug("token_duration: " + jsonResp.tokenDuration.getOrElse("none"))
		log.debug("invite_url: " + jsonResp.inviteUrl.getOrElse("none"))
		log.debug("invite_page_url: " + jsonResp.invitePageUrl.getOrElse("none"))
		log.debug("polling_url: " + jsonResp.pollingUrl.getOrElse("none"))
		// printers may be absent or empty, and head would throw on an empty list.
		if(jsonResp.printers.isDefined && jsonResp.printers.get.nonEmpty) {
			log.debug("id: " + jsonResp.printers.get.head.id)
			log.debug("name: " + jsonResp.printers.get.head.name)
			log.debug("proxy: " + jsonResp.printers.get.head.proxy)
		}
		// The full response text is also logged, so the fields above repeat part of it in readable
		// form.
		log.debug("Full GCP response: " + jsonResp.toString)
		jsonResp
	}

	/**
	 * This call carries the proxy header but no Authorization header, unlike the token-based calls
	 * below.
	 */
	def pollForRegisterConfirm(pollingUrl: String): JsonRegisterConfirmResponse = {
		// The client id is appended to pollingUrl with no separator, so pollingUrl must already
		// end where the id belongs.
		val resp = backend.callRemote(
			new PollRegisterConfirmCommand(pollingUrl + GcpConfigFactory.get().oauthClientId),
			List("X-CloudPrint-Proxy" -> GcpConfigFactory.get().proxy)
		)
		new JsonRegisterConfirmResponse(resp)
	}

	def listPrinters(accessToken: String): JsonListPrintersResponse = {
		val resp = backend.callRemote(
			new ListPrintersCommand(GcpConfigFactory.get().proxy),
			List("Authorization" -> ("OAuth " + accessToken))
		)
		new JsonListPrintersResponse(resp)
	}

	/**
	 * Returns Unit, so callers receive no response object from a delete.
	 */
	def deletePrinter(accessToken: String, googlePrinterId: String): Unit = {
		val resp = backend.callRemote(
			new DeletePrinterCommand(googlePrinterId),
			List("Authorization" -> ("OAuth " + accessToken))
		)
		new JsonResponse(resp)
	}

	def fetchJob(accessToken: String, googlePrinterId: String): JsonFetchJobsResponse = {
		val resp = backend.callRemote(
			new FetchJobCommand(googlePrinterId),
			List("Authorization" -> ("OAuth " + accessToken))
		)
		new JsonFetchJobsResponse(resp)
	}

	/**
	 * errCode and errMsg default to empty strings, so a status-only update can pass just the
	 * token, jobId and status.
	 */
	def controlJob(accessToken: String, jobId: String, status: JobStatus,
								 errCode: String = "", errMsg: String = ""): JsonResponse = {
		val resp = backend.callRemote(
			new ControlJobCommand(jobId, status, errCode, errMsg),
			List("Authorization" -> ("OAuth " + accessToken))
		)
		new JsonResponse(resp)
	}

	/**
	 * The job file goes to outStream by way of the command; this method neither opens nor closes
	 * the stream, and it asks for PDF through the Accept header.
	 */
	def retrieveJobFile(accessToken: String, fetchJobResult: JsonJobInfo, outStream: OutputStream): JsonResponse = {
		// Checked before any request is sent, and the fileUrl.get below relies on this check.
		if(fetchJobResult.fileUrl.isEmpty) throw new GcpClientException("fileUrl should be defined in JobInfo!")

		val resp = backend.callRemote(
			new RetrieveJobFileCommand(fetchJobResult.fileUrl.get, outStream),
			List("Authorization" -> ("OAuth " + accessToken),
					"X-CloudPrint-Proxy" -> GcpConfigFactory.get().proxy,
					"Accept" -> "application/pdf")
		)
		new JsonResponse(resp)
	}

	/**
	 * The ticket response is parsed as JsonTicketInfo rather than a plain JsonResponse, and it
	 * sends the proxy header along with the token.
	 */
	def retrieveJobTicket(accessToken: String, fetchJobResult: JsonJobInfo): JsonTicketInfo = {
		// Checked before any request is sent, and the ticketUrl.get below relies on this check.
		if(fetchJobResult.ticketUrl.isEmpty) throw new GcpClientException("ticketUrl should be defined in JobInfo!")

		val resp = backend.callRemote(
			new RetrieveJobTicketCommand(fetchJobResult.ticketUrl.get),
			List("Authorization" -> ("OAuth " + accessToken),
				"X-CloudPrint-Proxy" -> GcpConfigFactory.get().proxy)
		)
		new JsonTicketInfo(resp)
	}

}
