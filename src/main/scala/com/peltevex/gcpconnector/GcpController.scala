/*
 * Sets up the connector's shared factories, loads EOP printers into an in-memory printer service,
 * reconciles them with EOP and GCP, and starts print-job processing for fully registered printers.
 * initialize runs its steps in a fixed order because each step reads what the one before it left
 * in the printer service. A settings change reloads the EOP settings, shuts every printer down and
 * runs initialize again. Registration asks GCP for a new printer and then hands the wait for the
 * user's confirmation to a background thread, which adds the finished printer to the service and
 * starts its processing. The isInitialized flag gates the public requests, and reInitialized
 * suppresses pending-job processing after a reload.
 */
package com.peltevex.gcpconnector

import java.io.File

import com.peltevex.gcpconnector.facade.PrinterFacade
import com.peltevex.gcpconnector.factory.GcpClientFactory
import com.peltevex.gcpconnector.gcpapi.httpclient._
import com.peltevex.gcpconnector.model.Printer
import com.peltevex.gcpconnector.oauth2.IOAuthClient
import com.peltevex.gcpconnector.oauth2.OAuthClient
import com.peltevex.gcpconnector.prefs.GcpPreferences
import com.peltevex.gcpconnector.prefs.WebProxy
import com.peltevex.gcpconnector.service.PrinterService
import com.peltevex.gcpconnector.service.storage.MemoryPrinterStorage
import com.peltevex.gcpconnector.xmpp.XmppClient
import com.peltevex.prefs.DefaultPreferences
import com.peltevex.prefs.Preferences
import de.mabe.eop.client.factory.EopClientFactory
import de.mabe.eop.client.response.PrinterEntry
import de.mabe.eop.client.types.PrinterStatus
import de.mabe.util.manifest.ManifestHelper
import factory.{GcpConfigFactory, OAuthClientFactory, PrinterServiceFactory, WebProxyFactory, XmppClientFactory}
import gcpapi.httpclient.response.{JsonRegisterConfirmResponse, JsonRegisterPrinterResponse, JsonResponse}
import org.slf4j.{Logger, LoggerFactory}

import scala.io.Source
import scala.xml.XML

class GcpController extends IGcpController {

  private val log: Logger = LoggerFactory.getLogger(this.getClass)
  val manifestHelper = new ManifestHelper(this.getClass.getPackage)

  /**
   * Set to true only when initialize gets through all its steps, and back to false by shutdown;
   * onGlobalSettingsChanged and registerPrinter refuse to act while it is false.
   */
  private var isInitialized = false
  /**
   * Set once by reInitialize and never cleared, so every initialize after the first reload skips
   * the processing of pending jobs.
   */
  private var reInitialized = false

  log.info("GcpController version: " + manifestHelper.getImplementationVersion.getOrElse("Unknown"))

  /**
   * Does nothing before a successful first initialize. If the repeated initialize fails,
   * isInitialized stays false and later requests are refused.
   */
  protected def reInitialize(): Unit = {
    if (isInitialized) {
      reInitialized = true
      log.debug("Re-initializing...")
      log.debug("Shutting down...")
      shutdown()
      log.debug("Shutting down...done")
      log.debug("Initializing...")
      initialize()
      log.debug("Initializing...done")
      log.debug("Re-initializing...done")
    }
  }

  /**
   * An exception from one printer stops the loop for the remaining printers, but the flag is still
   * cleared. The printers stay in the old service, which initFactories then replaces with a new
   * one backed by empty memory storage.
   */
  protected def shutdown(): Unit = {
    try {
      PrinterServiceFactory.get.findAll.foreach(p => {
        p.shutdown()
      })
    } catch {
      case e: Exception =>
        log.error("Error during shutdown!")
        log.error(e.getMessage, e)
    }
    isInitialized = false
  }

  def initialize(): Unit = {

    // A failure in any step is logged and swallowed here, so isInitialized stays false;
    // validateGcpAuthenticationValues only logs and never stops the sequence.
    try {
      // first initialize all the static instances (factories)
      initFactories()

      // check GCP Authentication values
      validateGcpAuthenticationValues()

      // load printers from EOP and filter for registered printers
      loadAndFilterEopPrinters()

      // calls eop to update status for printers we don't own anymore
      updateEopPrinterStatus()

      // make sure we're in sync with GCP (eop printer can be deleted on the GCP side)
      synchronizeWithGcpPrinters()

      // init registered printers
      initRegisteredPrinters()

      isInitialized = true

    } catch {
      case e: Exception =>
        this.log.error("Error during initialization!")
        this.log.error(e.getMessage, e)
    }
  }

  protected def initFactories(): Unit = {
    this.log.debug("Initializing factories...")

    // default settings
    if (!de.mabe.eop.commons.factory.DefaultEopSettingsFactory.isInitialized()) {
      this.log.debug("EopSettings factory uninitialized, initializing now...")
      // The result is discarded; the call is made only for what loading DefaultPreferences does,
      // which the log lines around it treat as initializing the settings factory.
      Preferences.get[DefaultPreferences]
      this.log.debug("EopSettings factory uninitialized, initializing now...done")
    }

    this.log.debug("EopClientFactory...")
    // eopApiEndpoint.get throws when no endpoint is configured, which ends initialize before any
    // printer is loaded.
    EopClientFactory.initFrom(EopClientFactory.create(
      de.mabe.eop.commons.factory.DefaultEopSettingsFactory.get().eopApiEndpoint.get.toURI))

    this.log.debug("WebProxyFactory...")
    WebProxyFactory.initFrom(new WebProxy(de.mabe.eop.commons.factory.DefaultEopSettingsFactory.get()))

    this.log.debug("PrinterServiceFactory...")
    // Each initialize starts from an empty in-memory printer list, so printers exist locally only
    // after loadAndFilterEopPrinters refills it.
    PrinterServiceFactory.initFrom(new PrinterService(new MemoryPrinterStorage))

    this.log.debug("GcpConfigFactory...")
    GcpConfigFactory.initFrom(Preferences.get[GcpPreferences].newGcpConfig)

    this.log.debug("GcpClientFactory...")
    GcpClientFactory.initFrom(new GcpHttpClient)

    this.log.debug("OAuthClientFactory...")
    OAuthClientFactory.initFrom(new OAuthClient)

    this.log.debug("XmppClientFactory...")
    XmppClientFactory.initFromClass(classOf[XmppClient])

    this.log.debug("Initializing factories...done")
  }

  /**
   * The checks stop at the first missing value, so only one problem is reported per run, and the
   * sequence goes on even when GCP is unconfigured.
   */
  protected def validateGcpAuthenticationValues(): Unit = {
    val gcpConfig = GcpConfigFactory.get
    this.log.debug("Checking GCP state...")
    if (gcpConfig.oauthClientId == null || gcpConfig.oauthClientId.isEmpty) {
      this.log.info("Gcp unconfigured, OAuth_Client_ID missing!")
    }
    else if (gcpConfig.oauthClientSecret == null || gcpConfig.oauthClientSecret.isEmpty) {
      this.log.info("Gcp unconfigured, OAuth_Client_Secret missing!")
    }
    else if (gcpConfig.proxy == null || gcpConfig.proxy.isEmpty) {
      this.log.info("Gcp unconfigured, proxy id missing!")
    } else {
      this.log.debug("Checking GCP state...done")
    }
  }

  private[gcpconnector] def loadAndFilterEopPrinters() = {

    this.log.debug("Loading EOP printers...")

    try {
      val eopClient = EopClientFactory.get()
      val printerService = PrinterServiceFactory.get

      this.log.debug("Filter, we only keep printer with status > 0")
      eopClient.getAllPrinters(true).foreach((p) => {
        // An empty status is treated as NOT_REGISTERED before the numeric test, so toInt never
        // sees an empty string; any other non-numeric value makes toInt throw, and the rethrow
        // below ends initialize.
        if (p.status.v.isEmpty) {
          p.status = PrinterStatus.NOT_REGISTERED
        }
        if (p.status.v.toInt > 0) {
          printerService.add(new PrinterFacade(Printer.fromPrinterEntry(p), Preferences.get[GcpPreferences].gcpSpoolFolderPath))
        }
      })
      this.log.debug("Loading EOP printers...done")
    } catch {
      // The rethrow makes initialize skip all later steps.
      case e: Exception => this.log.error("Error during loading EOP printers!"); this.log.error(e.getMessage); throw e;
    }
  }

  /**
   * Afterwards only printers in REGISTRATION_COMPLETE remain in the service; every other printer
   * is removed locally.
   */
  private[gcpconnector] def updateEopPrinterStatus(): Unit = {

    this.log.debug("Updating EOP printer status...")

    try {
      val eopClient = EopClientFactory.get
      val pService = PrinterServiceFactory.get
      pService.findAll.foreach(p => {
        // printers that are not fully registered are reset in EOP and dropped locally
        if (p.printer.eopStatus != PrinterStatus.REGISTRATION_COMPLETE) {
          // The EOP call is skipped for printers that are already NOT_REGISTERED.
          if (p.printer.eopStatus != PrinterStatus.NOT_REGISTERED) {
            eopClient.updatePrinter(p.printer.toPrinterEntry, PrinterStatus.NOT_REGISTERED);
          }
          pService.delete(p)
        }
      })

      this.log.debug("Updating EOP printer status...done")

    } catch {
      case e: Exception => this.log.error("Error during updating EOP printer status!"); this.log.error(e.getMessage); throw e;
    }

  }

  /**
   * When eopPrinter.list gives None, nothing is decided and the printer is kept. When the response
   * has no printer list, or its first printer's id differs from ours, EOP is reset and the printer
   * is removed. For example, a local id A with GCP answering B is deleted.
   */
  private[gcpconnector] def synchronizeWithGcpPrinters(): Unit = {

    this.log.debug("Synchronizing with GCP printers...")

    try {
      val eopClient = EopClientFactory.get
      val printerService = PrinterServiceFactory.get
      val eopPrinters = printerService.findAll;

      eopPrinters.foreach(eopPrinter => {
        this.log.debug("Listing GCP printer for EOP printer with id: " + eopPrinter.printer.eopId)

        val gcpPrinters = eopPrinter.list
        if (gcpPrinters.isDefined) {
          var delete = false
          // printer is missing completely
          if (gcpPrinters.get.printers.isEmpty) {
            this.log.debug("Response doesn't contain printers, figuring the printer with id: " + eopPrinter.id + " doesn't exist anymore.")
            delete = true
          }
          // wrong printer
          if (gcpPrinters.get.printers.isDefined) {
            if (gcpPrinters.get.printers.get.head.id.get != eopPrinter.id) {
              this.log.debug("Response contains a printer but it's not of the right id, so we're deleting ours anyway!")
              delete = true;
            }
          }

          if (delete) {
            // reset in eop and remove locally
            this.log.debug("Resetting state of eop printer with id: " + eopPrinter.printer.eopId)
            eopClient.updatePrinter(eopPrinter.printer.toPrinterEntry, PrinterStatus.NOT_REGISTERED)
            printerService.delete(eopPrinter)
          }
          this.log.debug("Syncing state with GCP printers...done")
        }

      })

    } catch {
      case e: Exception =>
        this.log.error(e.getMessage, e)
        throw e;
    }

    this.log.debug("Synchronizing with GCP printers...done")

  }

  /**
   * Only printers in REGISTRATION_COMPLETE are started. An error stops the loop for the remaining
   * printers but is not rethrown, so initialize still marks itself initialized.
   */
  private[gcpconnector] def initRegisteredPrinters(): Unit = {

    this.log.debug("Initializing printer subscriptions...")

    try {
      PrinterServiceFactory.get.findAll.foreach(p => {
        if (p.printer.eopStatus == PrinterStatus.REGISTRATION_COMPLETE) {

          // process pending jobs, except when re-initializing
          if (!reInitialized) {
            p.doProcessPendingJobs();
          }

          this.log.debug("Listening for notifications...")
          p.getPrintJobProcessingStrategy.startPrintJobProcessing()
        }
      })
    } catch {
      case e: Exception => this.log.error("Error during processing registered printers!"); this.log.error(e.getMessage, e)
    }

    this.log.debug("Initializing printer subscriptions...done")
  }

  @Override
  def onGlobalSettingsChanged(): Unit = {
    // When not initialized, the request is only logged and neither the settings nor the printers
    // are touched.
    if (!isInitialized) {
      val msg = "GcpController is not properly initialized in order to fulfill this request!"
      this.log.error(msg)
      return JsonResponse.failureJson(msg).toStatus
    }

    this.log.debug("Reloading eop settings!")

    // The EOP settings are rebuilt from the XML file before reInitialize, so the factories
    // recreated there use the new endpoint and proxy values.
    de.mabe.eop.commons.factory.DefaultEopSettingsFactory.initFrom(
      de.mabe.eop.commons.factory.DefaultEopSettingsFactory.newInstanceFromXml(
        XML.loadFile(Preferences.get[DefaultPreferences].eopSettingsFile)))

    reInitialize()
  }

  @Override
  def registerPrinter(name: String, printerId: String): Status = {
    // Passing None means the PPD is built from the EOP defaults.
    registerPrinter(name, printerId, None)
  }

  /**
   * The path is plain concatenation, so jettyHome must end with a separator; for example
   * "/opt/jetty/" gives "/opt/jetty/lib/gcp.ppd". The lines are joined with "\n", and the source
   * is closed even when reading fails.
   */
  private[gcpconnector] def loadPpdFile(): String = {
    val s = Source.fromFile(new File(
      Preferences.get[GcpPreferences].jettyHome + "lib" + File.separator + "gcp.ppd"))
    try s.getLines().mkString("\n") finally s.close
  }

  @Override
  def registerPrinter(name: String, printerId: String, ppd: Option[String] = None): Status = {

    if (isInitialized) {
      try {
        val gcpClient = GcpClientFactory.get
        // A supplied PPD is sent unchanged; otherwise one is built from the EOP defaults.
        val response: JsonRegisterPrinterResponse = gcpClient.registerPrinter(name, if (ppd.isDefined) ppd.get else PpdTemplate.newPpdFromEopDefaults())
        // A missing success flag counts as failure; EOP is then left untouched and no thread is
        // started.
        if (response.isSuccess.getOrElse(false)) {
          // Polling for user confirmation runs on its own thread, so this call returns the invite
          // page URL without waiting for the token window.
          // EOP is set to AWAITING_AUTHENTICATION before the thread starts, so a quick reset by the
          // thread is not overwritten.
          EopClientFactory.get.updatePrinter(new PrinterEntry(printerId, "", ""), PrinterStatus.AWAITING_AUTHENTICATION, response.invitePageUrl.getOrElse(""))
          new Thread(new PrinterRegistrationWorkflowRunner(response, printerId)).start()
        }
        // The caller gets GCP's own response status, whether or not the registration was started.
        return response.toStatus
      } catch {
        case e: Exception =>
          this.log.error(e.getMessage, e)
          return JsonResponse.failureJson(e.getMessage).toStatus
      }
    }
    else {
      val msg = "GcpController is not properly initialized in order to fulfill this request!"
      this.log.error(msg)
      return JsonResponse.failureJson(msg).toStatus
    }
  }

  /**
   * Runs on its own thread, and each instance handles a single registration. Whenever an attempt
   * that had a polling URL ends without confirmation, it leaves EOP at NOT_REGISTERED.
   */
  private class PrinterRegistrationWorkflowRunner(response: JsonRegisterPrinterResponse, eopPrinterId: String) extends Runnable {
    private val log: Logger = LoggerFactory.getLogger(this.getClass)

    override def run(): Unit = {
      if (!response.pollingUrl.isEmpty) {
        val gcpClient: IGcpClient = GcpClientFactory.get
        // tokenDuration is in seconds. A missing value gives 0 ms, so the loop never runs and the
        // printer is reset at once. With 90 seconds the window is 90000 ms.
        val milliSecsValid: Int = response.tokenDuration.getOrElse(0) * 1000
        val expiredMillis: Long = System.currentTimeMillis + milliSecsValid
        var confirmed: Boolean = false
        this.log.debug("Waiting " + milliSecsValid / 1000 + " seconds for confirmation...")

        try {
          while (System.currentTimeMillis < expiredMillis && !confirmed) {
            this.log.debug("Checking confirmation...")
            val pollResult: JsonRegisterConfirmResponse = gcpClient.pollForRegisterConfirm(response.pollingUrl.get)
            if (pollResult.isSuccess.getOrElse(false)) {
              this.log.debug("User confirmed.")
              // A confirmation without printers sets nothing, so polling goes on until the window
              // expires and the printer is then reset.
              if (response.printers.isDefined) {

                // The first printer in GCP's register response supplies the local id; its id and
                // the poll's xmppJid must be present, or get throws.
                val p = new Printer(response.printers.get.head.id.get)
                p.eopId = this.eopPrinterId
                p.xmppJid = pollResult.xmppJid.get

                // Without an auth code the tokens are left unset and the printer is still
                // completed.
                if (pollResult.authCode.isDefined) {
                  this.log.debug("Retrieving authorization...")
                  val oauthClient: IOAuthClient = OAuthClientFactory.get
                  // An authorization failure ends the registration in the catch below, as the printer
                  // can't be used without tokens.
                  val result: (String, String) = oauthClient.authorize(pollResult.authCode.get)
                  p.accessToken = result._1
                  p.refreshToken = result._2
                  this.log.debug("Retrieving authorization...done")
                }

                // EOP is marked complete before the printer is added locally and starts listening.
                EopClientFactory.get.updatePrinter(p.toPrinterEntry, PrinterStatus.REGISTRATION_COMPLETE)
                confirmed = true

                addPrinterFacadeToFlow(new PrinterFacade(p, Preferences.get[GcpPreferences].gcpSpoolFolderPath))
              }
            }
            // Each pause is the whole window, capped at 30 s. For 90 s that means polls near 0, 30
            // and 60 s. The loop also pauses once more after a successful confirmation before it
            // exits.
            val sleepTime = if (milliSecsValid < 30000) milliSecsValid else 30000
            this.log.debug("Sleep time: " + sleepTime)
            Thread.sleep(sleepTime)
          }
        } catch {
          // A failed poll, a confirmation without XMPP jid or a failed authorization ends the
          // waiting before the printer is complete, so it is reset below.
          case e: Exception => this.log.error(e.getMessage, e)
        }
        // If the registration was not completed within the token window, EOP is set back to
        // NOT_REGISTERED.
        if (!confirmed) EopClientFactory.get.updatePrinter(new PrinterEntry(eopPrinterId, "", ""), PrinterStatus.NOT_REGISTERED)
      }
      else {
        // No EOP reset happens on this path, so EOP keeps AWAITING_AUTHENTICATION.
        log.error("Got no polling URL, hanging up!")
      }
    }
  }

  @Override
  def deletePrinter(googlePrinterId: String): Status = {

    try {
      val printerFacade = PrinterServiceFactory.get.findById(googlePrinterId)
      if (printerFacade.isDefined) {
        printerFacade.get.delete()
        PrinterServiceFactory.get.delete(printerFacade.get)
        return JsonResponse.successJson.toStatus
      }
      else {
        // The unknown-id case is turned into the same failure status by the catch below.
        throw new Exception("Unable to find printer with id: " + googlePrinterId)
      }
    }
    catch {
      case e: Exception =>
        this.log.error(e.getMessage, e);
        return JsonResponse.failureJson(e.getMessage).toStatus
    }
  }

  /**
   * Does what initRegisteredPrinters does for one printer, except that pending jobs are never
   * processed here.
   */
  private def addPrinterFacadeToFlow(facade: PrinterFacade) {
    this.log.debug("Adding printer to flow...")
    PrinterServiceFactory.get.add(facade)
    this.log.debug("Listening for notifications...")
    facade.getPrintJobProcessingStrategy.startPrintJobProcessing()
  }

}
