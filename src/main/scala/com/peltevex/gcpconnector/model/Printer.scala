/*
 * Converts between GCP printer info, stored EOP printer entries and an in-memory Printer. The
 * Printer's id is the GCP printer id, and its mutable fields carry the tokens and the EOP
 * registration state.
 */
package com.peltevex.gcpconnector.model

import com.peltevex.gcpconnector.gcpapi.httpclient.response.JsonPrinterInfo
import de.mabe.eop.client.response.PrinterEntry
import de.mabe.eop.client.types.PrinterStatus

object Printer {

  def fromGcpPrinter(gcpPrinter: JsonPrinterInfo) : Printer = {
    // Calls get on the id Option, so printer info without an id throws NoSuchElementException.
    Printer(gcpPrinter.id.get)
  }

  def fromPrinterEntry(printerEntry: PrinterEntry) : Printer = {
    val p = Printer(printerEntry.gcpPrinterId)
    p.eopId = printerEntry.id
    p.refreshToken = printerEntry.refreshToken
    p.xmppJid = printerEntry.xmppJid
    p.eopStatus = printerEntry.status
    p
  }
}

/**
 * Equality and hashing use only id; the mutable fields below are ignored.
 */
case class Printer(val id: String) extends Serializable {

  // EOP Printer entry
  var eopId: String = ""
  var eopStatus: PrinterStatus = PrinterStatus.NOT_REGISTERED

  // GCP Printer entry
  var refreshToken: String = ""
  /**
   * Neither conversion reads or writes this field, so the access token stays in memory only.
   */
  var accessToken: String = ""
  var xmppJid: String = ""

  def toPrinterEntry: PrinterEntry = {
    val p = new PrinterEntry(eopId, "", "")
    p.gcpPrinterId = this.id
    p.xmppJid = this.xmppJid
    p.refreshToken = this.refreshToken
    p.status = eopStatus
    p
  }

  override def toString() : String = {
    "id: " + this.id + "\n" +
    "refreshToken: " + this.refreshToken + "\n" +
    "xmppJid: " + this.xmppJid + "\n" +
    "eopId: " + this.eopId + "\n" +
    "eopStatus: " + this.eopStatus.v() + "\n"
  }

}
