/*
 * Command with no method name or parameters; each newHttpMethod call builds a GET on the polling
 * URL.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient

import com.peltevex.gcpconnector.gcpapi.httpclient.backend.AbstractHttpMethod

class PollRegisterConfirmCommand(pollingUrl: String) extends GcpApiCommand("", List[Tuple2[String, String]]()) {
  def newHttpMethod: AbstractHttpMethod = GcpApiCommand.customUrlGetHttpMethod(pollingUrl)
}
