/*
 * Command with no method name or parameters; each newHttpMethod call builds a GET on the ticket
 * URL.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient

import com.peltevex.gcpconnector.gcpapi.httpclient.backend.AbstractHttpMethod

class RetrieveJobTicketCommand(ticketUrl: String) extends GcpApiCommand("", List[Tuple2[String, String]]()) {
  def newHttpMethod: AbstractHttpMethod = GcpApiCommand.customUrlGetHttpMethod(ticketUrl)
}
