/*
 * Drives GcpController the way the EOP server would, and checks the results in the CloudPrintStub
 * held by StandIns and in the EOP files under a temporary jetty.home. Each test first calls
 * newJettyHome so the settings are loaded. It then calls initialized() so the factories exist for
 * claimedPrinter, which stores a printer in EOP as REGISTRATION_COMPLETE. A further initialized()
 * makes a new controller start up with that printer. Asynchronous outcomes are awaited with
 * eventually, which rechecks every 200 ms until its timeout.
 */
package com.peltevex.gcpconnector

import java.io.File

import com.peltevex.gcpconnector.StandIns._
import com.peltevex.gcpconnector.factory.PrinterServiceFactory
import com.peltevex.gcpconnector.prefs.GcpPreferences
import com.peltevex.prefs.Preferences
import de.mabe.eop.client.factory.EopClientFactory
import de.mabe.eop.client.response.PrinterEntry
import de.mabe.eop.client.types.PrinterStatus
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Each job of the controller, driven as the EOP server drives it, against the stand-ins. */
class GcpControllerTest {

  /**
   * Builds a new controller on each call, so calling it after claimedPrinter makes initialize load
   * that printer from EOP.
   */
  private def initialized(): GcpController = {
    val controller = new GcpController
    controller.initialize()
    controller
  }

  @Test def initializeKeepsCompletePrintersAndProcessesTheirPendingJobs(): Unit = {
    newJettyHome()
    initialized()
    val complete = claimedPrinter("Complete", "eop-complete")
    val gone = claimedPrinter("Gone", "eop-gone")
    // Once the printer is removed at the stub, initialize can no longer find it there, so its EOP
    // entry is expected back at NOT_REGISTERED.
    stub.printers.remove(gone.id)
    // An entry left at AWAITING_AUTHENTICATION is also expected to be reset, while the one with an
    // empty status stays as it is.
    EopClientFactory.get.updatePrinter(new PrinterEntry("eop-awaiting", "", ""), PrinterStatus.AWAITING_AUTHENTICATION)
    EopClientFactory.get.updatePrinter(new PrinterEntry("eop-unused", "", ""), PrinterStatus(""))
    // Submitted before the second initialize, which is expected to fetch it as a pending job.
    submit(complete.id, "Pending", "%PDF pending")

    initialized()

    assertEquals(List(complete.id), PrinterServiceFactory.get.findAll.map(_.id))
    val eop = eopPrinters
    assertEquals(PrinterStatus.REGISTRATION_COMPLETE, eop("eop-complete").status)
    assertEquals(PrinterStatus.NOT_REGISTERED, eop("eop-gone").status)
    assertEquals(PrinterStatus.NOT_REGISTERED, eop("eop-awaiting").status)
    assertEquals(PrinterStatus(""), eop("eop-unused").status)
    eventually("pending job handed to EOP")(jobStatus("Pending").contains("DONE"))
    assertTrue(eopJobs.exists(_.contains("title=Pending\tprinter=eop-complete")))
    eventually("XMPP subscription")(subscribed(complete.xmppJid))
  }

  @Test def registerPrinterWaitsForTheUserAndCompletesTheRegistration(): Unit = {
    newJettyHome()
    // A controller that was never initialized refuses to register.
    assertFalse(new GcpController().registerPrinter("Office", "eop-1").isSuccess)
    val controller = initialized()
    val noName = controller.registerPrinter("", "eop-0")
    assertFalse(noName.isSuccess)
    // Same text the stub's /register answers for an empty printer parameter.
    assertEquals("Printer name is missing", noName.msg)

    assertTrue(controller.registerPrinter("Own", "eop-own", Some("*OWN PPD")).isSuccess)
    assertEquals(Some("*OWN PPD"), stub.printers.values.find(_.name == "Own").map(_.ppd))
    assertTrue(controller.registerPrinter("Office", "eop-1").isSuccess)
    val printer = stub.printers.values.find(_.name == "Office").get
    // Without a PPD argument the PPD comes from the EOP defaults, and writeSettings sets
    // defaultpapersize 9, which gives A4.
    assertTrue(printer.ppd.contains("*DefaultPageSize: A4"))
    assertEquals(PrinterStatus.AWAITING_AUTHENTICATION, eopPrinters("eop-1").status)
    val eopLine = scala.io.Source.fromFile(new File(settingsFile.getParentFile, "eop/printers.txt")).getLines.find(_.startsWith("eop-1\t")).get
    // The eighth tab-separated field of the printer's line in printers.txt holds the invite page,
    // which carries the registration token.
    val invitePage = eopLine.split("\t")(7)
    assertTrue(invitePage.contains(printer.regToken))

    // Opening the invite page marks the printer confirmed at the stub, after which /getauthcode
    // hands out an authorization code; the controller gets up to 40 seconds to pick it up.
    get(invitePage)
    eventually("registration complete", 40)(eopPrinters("eop-1").status == PrinterStatus.REGISTRATION_COMPLETE)
    val entry = eopPrinters("eop-1")
    assertEquals(printer.id, entry.gcpPrinterId)
    assertEquals(printer.jid, entry.xmppJid)
    assertFalse(entry.refreshToken.isEmpty)
    eventually("XMPP subscription")(subscribed(printer.jid))
    submit(printer.id, "First", "%PDF first")
    eventually("job handed to EOP")(jobStatus("First").contains("DONE"))

    // a confirmed registration whose authorization code is refused is reset, not completed
    writeSettings(polling = 0, secret = "wrong-secret")
    // Reloads the edited settings so the wrong secret takes effect.
    controller.onGlobalSettingsChanged()
    assertTrue(controller.registerPrinter("Refused", "eop-2").isSuccess)
    get(stub.invitePage(stub.printers.values.find(_.name == "Refused").get))
    eventually("registration reset", 40)(eopPrinters("eop-2").status == PrinterStatus.NOT_REGISTERED)
  }

  @Test def deletePrinterRemovesItFromTheServiceAndTheController(): Unit = {
    newJettyHome()
    initialized()
    val printer = claimedPrinter("Doomed", "eop-doomed")
    val controller = initialized()
    assertTrue(controller.deletePrinter(printer.id).isSuccess)
    assertFalse(stub.printers.contains(printer.id))
    assertEquals(None, PrinterServiceFactory.get.findById(printer.id))
    val unknown = controller.deletePrinter(printer.id)
    assertFalse(unknown.isSuccess)
    assertEquals("Unable to find printer with id: " + printer.id, unknown.msg)
  }

  @Test def pushedJobIsHandedToEopAndTheListenerReconnects(): Unit = {
    // A 1 MB upload limit, so the 2 MB job below is refused.
    newJettyHome(maxUploadMb = 1)
    initialized()
    val printer = claimedPrinter("Pushed", "eop-pushed")
    initialized()
    eventually("XMPP subscription")(subscribed(printer.xmppJid))
    val spool = new File(Preferences.get[GcpPreferences].gcpSpoolFolderPath)

    submit(printer.id, "Report", "%PDF report", "DuplexNoTumble", "Grey")
    eventually("job done")(jobStatus("Report").contains("DONE"))
    // DuplexNoTumble reaches EOP as duplex=2 and Grey as greyscale=true; the split drops the first
    // tab-separated field of each jobs.txt line.
    assertEquals(List("title=Report\tprinter=eop-pushed\tsource=GCP\tcontentType=application/pdf\towner=user@example.com\tduplex=2\tgreyscale=true"),
      eopJobs.map(_.split("\t", 2)(1)))
    eventually("spool file deleted")(spool.list.isEmpty)

    // 2 * 1048576 + 10 = 2,097,162 bytes, over the 1 MB limit, so the job ends in ERROR and
    // jobs.txt keeps its single line.
    submit(printer.id, "Huge", "x" * (2 * 1048576 + 10))
    eventually("job too large")(jobStatus("Huge").contains("ERROR"))
    assertEquals("Job size exceeds max allowed upload size of: 1MB", stub.jobs.values.find(_.title == "Huge").get.message)
    assertEquals(1, eopJobs.size)

    // The stub closes every XMPP session and drops it from its list, so the subscription is gone
    // at once and the listener has 45 seconds to open a new one.
    get(stub.Base + "/closexmpp")
    assertFalse(subscribed(printer.xmppJid))
    eventually("XMPP reconnect", 45)(subscribed(printer.xmppJid))
    submit(printer.id, "Later", "%PDF later")
    eventually("job after reconnect")(eopJobs.exists(_.contains("title=Later")))
  }

  @Test def pollingPicksUpJobsWithoutXmpp(): Unit = {
    // A fallback polling interval of 1 makes the controller fetch jobs itself, and the last check
    // shows it opens no XMPP session for the printer.
    newJettyHome(polling = 1)
    initialized()
    val printer = claimedPrinter("Polled", "eop-polled")
    initialized()
    submit(printer.id, "Polled job", "%PDF polled")
    eventually("polled job done")(jobStatus("Polled job").contains("DONE"))
    assertTrue(eopJobs.exists(_.contains("title=Polled job")))
    assertFalse(stub.sessions.exists(_.jid.contains(printer.xmppJid)))
  }

  @Test def settingsChangeReinitializesWithTheEditedFile(): Unit = {
    newJettyHome()
    initialized()
    val printer = claimedPrinter("Switched", "eop-switched")
    val controller = initialized()
    eventually("XMPP subscription")(subscribed(printer.xmppJid))

    writeSettings(polling = 1)
    // A controller that was never initialized ignores the change, so the loaded settings still
    // hold a polling interval of 0.
    new GcpController().onGlobalSettingsChanged()
    assertEquals(0, Preferences.get[GcpPreferences].newGcpConfig.fallbackPollingInterval, "refused while uninitialized")
    // The initialized controller reloads the file, keeps its printer, drops its XMPP session and
    // switches to polling.
    controller.onGlobalSettingsChanged()

    assertEquals(List(printer.id), PrinterServiceFactory.get.findAll.map(_.id))
    assertFalse(stub.sessions.exists(_.jid.contains(printer.xmppJid)))
    submit(printer.id, "After switch", "%PDF switched")
    eventually("job polled after the switch")(jobStatus("After switch").contains("DONE"))
    assertFalse(stub.sessions.exists(_.jid.contains(printer.xmppJid)))
  }
}
