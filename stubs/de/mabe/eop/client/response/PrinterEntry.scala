// Stand-in for the EOP print server's printer record, which no registry serves.
package de.mabe.eop.client.response

import de.mabe.eop.client.types.PrinterStatus

class PrinterEntry(val id: String, val name: String, val description: String) {
  var gcpPrinterId: String = ""
  var xmppJid: String = ""
  var refreshToken: String = ""
  var status: PrinterStatus = PrinterStatus("")
}
