/*
 * Builds the GCP "control" command that reports a job's status, sending job id, status value,
 * error code and message as a POST.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient

import com.peltevex.gcpconnector.gcpapi.httpclient.GcpApiCommand._
import com.peltevex.gcpconnector.gcpapi.httpclient.util.JobStatus

class ControlJobCommand(
	jobId: String,
	status: JobStatus,
	errorCode: String = "",
	errorMsg: String = "") extends
		GcpApiCommand("control",
						List(
							"jobid" -> jobId,
							"status" -> status.value,
							"code" -> errorCode,
							"message" -> errorMsg)) {

	override def newHttpMethod = postHttpMethod
  
}
