package com.peltevex.gcpconnector

/**
 * What the EOP print server calls on the connector.
 */
trait IGcpController {

  def onGlobalSettingsChanged(): Unit

  def registerPrinter(name: String, printerId: String): Status

  def registerPrinter(name: String, printerId: String, ppd: Option[String]): Status

  def deletePrinter(googlePrinterId: String): Status
}
