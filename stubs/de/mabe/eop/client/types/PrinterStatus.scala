// Stand-in for the EOP print server's printer status type, which no registry serves.
package de.mabe.eop.client.types

/**
 * @param code numeric code as a string, may be empty
 */
case class PrinterStatus(code: String) {
  def v(): String = code
}

object PrinterStatus {
  val NOT_REGISTERED = PrinterStatus("0")
  val AWAITING_AUTHENTICATION = PrinterStatus("1")
  val REGISTRATION_COMPLETE = PrinterStatus("2")
}
