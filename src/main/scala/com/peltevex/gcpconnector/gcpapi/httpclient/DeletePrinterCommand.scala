/*
 * Builds the "delete" command, whose one parameter pairs "printerid" with the given printer id.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient

import com.peltevex.gcpconnector.gcpapi.httpclient.backend.AbstractHttpMethod

/**
 * Sends only printerid, by POST.
 */
class DeletePrinterCommand(googlePrinterId: String) extends GcpApiCommand("delete", List[Tuple2[String, String]](("printerid", googlePrinterId))) {
  /**
   * Reads GcpApiCommand.postHttpMethod afresh on every call.
   */
  def newHttpMethod: AbstractHttpMethod = GcpApiCommand.postHttpMethod
}
