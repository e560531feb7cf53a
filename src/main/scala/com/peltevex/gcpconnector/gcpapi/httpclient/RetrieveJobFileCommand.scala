/*
 * Command with no method name or parameters; each newHttpMethod call builds a GET on the job URL
 * that is given the caller's output stream.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient

import java.io.OutputStream

import com.peltevex.gcpconnector.gcpapi.httpclient.backend.AbstractHttpMethod
import com.peltevex.gcpconnector.gcpapi.httpclient.backend.RetrieveJobFileGetHttpMethod

class RetrieveJobFileCommand(jobUrl: String, outStream: OutputStream) extends GcpApiCommand("", List[Tuple2[String, String]]()) {
  def newHttpMethod: AbstractHttpMethod = new RetrieveJobFileGetHttpMethod(jobUrl, outStream)
}
