/*
 * Command "list" whose only parameter is the proxy, sent through the shared POST backend.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient

import com.peltevex.gcpconnector.gcpapi.httpclient.backend.AbstractHttpMethod

class ListPrintersCommand(proxy: String) extends GcpApiCommand("list", List[Tuple2[String, String]](("proxy", proxy))) {
  def newHttpMethod: AbstractHttpMethod = GcpApiCommand.postHttpMethod
}
