/*
 * Command "register" that sends the printer name and proxy as parameters and the capabilities
 * string as a file entry, through the shared POST backend.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient

import com.peltevex.gcpconnector.gcpapi.httpclient.backend.AbstractHttpMethod

class RegisterPrinterCommand(printerName: String, proxy: String, capabilities: String) extends GcpApiCommand("register", List[Tuple2[String, String]](("printer", printerName), ("proxy", proxy)), List[Tuple3[String, String, String]](("capabilities", "capabilities", capabilities))) {
  def newHttpMethod: AbstractHttpMethod = GcpApiCommand.postHttpMethod
}
