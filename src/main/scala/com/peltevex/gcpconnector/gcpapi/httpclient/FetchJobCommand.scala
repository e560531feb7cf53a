/*
 * Builds the "fetch" command, whose one parameter pairs "printerid" with the given printer id,
 * like the delete command.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient

import com.peltevex.gcpconnector.gcpapi.httpclient.backend.AbstractHttpMethod

/**
 * Sends only printerid, by POST.
 */
class FetchJobCommand(googlePrinterId: String) extends GcpApiCommand("fetch", List[Tuple2[String, String]](("printerid", googlePrinterId))) {
  /**
   * Reads GcpApiCommand.postHttpMethod afresh on every call.
   */
  def newHttpMethod: AbstractHttpMethod = GcpApiCommand.postHttpMethod
}
