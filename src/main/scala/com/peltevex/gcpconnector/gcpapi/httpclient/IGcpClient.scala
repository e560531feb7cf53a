/*
 * Declares the client's calls to the print service, each returning a parsed response type or Unit.
 * registerPrinter takes the printer and its capabilities, pollForRegisterConfirm takes a polling
 * URL, and the other calls take an access token.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient

import java.io.OutputStream

import com.peltevex.gcpconnector.gcpapi.httpclient.response._
import com.peltevex.gcpconnector.gcpapi.httpclient.util.JobStatus

trait IGcpClient {

	def registerPrinter(printer: String, capabilities: String): JsonRegisterPrinterResponse
	def pollForRegisterConfirm(pollingUrl: String): JsonRegisterConfirmResponse
	def listPrinters(accessToken: String): JsonListPrintersResponse
	def deletePrinter(accessToken: String, googlePrinterId: String): Unit
	def fetchJob(accessToken: String, googlePrinterId: String): JsonFetchJobsResponse
	/**
	 * errCode and errMsg default to empty strings, so callers may pass only a status.
	 */
	def controlJob(accessToken: String, jobId: String, status: JobStatus,
								 errCode: String = "", errMsg: String = ""): JsonResponse
	def retrieveJobFile(accessToken: String, fetchJobResult: JsonJobInfo, outStream: OutputStream): JsonResponse
	def retrieveJobTicket(accessToken: String, fetchJobResult: JsonJobInfo): JsonTicketInfo

}
