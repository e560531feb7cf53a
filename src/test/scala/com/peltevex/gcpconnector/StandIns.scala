package com.peltevex.gcpconnector

import java.io.File
import java.nio.file.Files

import cloudprint.CloudPrintStub
import com.peltevex.gcpconnector.factory.{GcpClientFactory, OAuthClientFactory}
import com.peltevex.gcpconnector.gcpapi.httpclient.GcpApiCommand
import com.peltevex.gcpconnector.gcpapi.httpclient.backend.HttpClientBackend
import com.peltevex.gcpconnector.model.Printer
import de.mabe.eop.client.factory.EopClientFactory
import de.mabe.eop.client.response.PrinterEntry
import de.mabe.eop.client.types.PrinterStatus
import de.mabe.eop.commons.factory.DefaultEopSettingsFactory
import eophost.EopHost
import net.liftweb.json.JObject
import org.junit.jupiter.api.Assertions.assertTrue

import scala.xml.XML

/** One cloud print stand-in for the test JVM, and the EOP server's part in the job tests. */
object StandIns {
  val stub: CloudPrintStub = {
    val s = new CloudPrintStub("test-client.apps.example.com", "test-secret", new File("target/cloudprint-stub.p12"))
    System.setProperty("javax.net.ssl.trustStore", s.keyStore.getPath)
    System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
    s
  }

  /** Writes EOP settings into a new temporary jetty.home and loads them, as the EOP server does. */
  def newJettyHome(polling: Int = 0, maxUploadMb: Int = 10): File = {
    val home = Files.createTempDirectory("jetty-home").toFile
    System.setProperty("jetty.home", home.getPath)
    writeSettings(polling, maxUploadMb)
    DefaultEopSettingsFactory.initFrom(DefaultEopSettingsFactory.newInstanceFromXml(XML.loadFile(settingsFile)))
    EopHost.trustXmppServerFrom(stub.keyStore.getPath)
    home
  }

  def settingsFile = new File(System.getProperty("jetty.home"), "eop_settings.xml")

  def writeSettings(polling: Int, maxUploadMb: Int = 10, secret: String = "test-secret"): Unit = XML.save(settingsFile.getPath,
    <eopSettings>
      <eopApiEndpoint>{new File(settingsFile.getParentFile, "eop").toURI.toString}</eopApiEndpoint>
      <webProxyHost>127.0.0.1</webProxyHost>
      <webProxyPort>{stub.proxyPort}</webProxyPort>
      <webMaxUploadFileSize>{maxUploadMb}</webMaxUploadFileSize>
      <attribute key="extsvc1prxid">test-proxy</attribute>
      <attribute key="extsvc1cid">dGVzdC1jbGllbnQuYXBwcy5leGFtcGxlLmNvbQ==</attribute>
      <attribute key="extsvc1cs">{java.util.Base64.getEncoder.encodeToString(secret.getBytes)}</attribute>
      <attribute key="ExtSvc1fallbackpolling">{polling}</attribute>
      <attribute key="defaultpapersize">9</attribute>
    </eopSettings>)

  def eopPrinters: Map[String, PrinterEntry] = EopClientFactory.get.getAllPrinters(true).map(p => p.id -> p).toMap

  def eopJobs: List[String] = {
    val file = new File(settingsFile.getParentFile, "eop/jobs.txt")
    if (file.exists) scala.io.Source.fromFile(file).getLines.toList else Nil
  }

  /**
   * Registers and claims a printer at the stand-in through the connector's own clients, and stores it
   * in EOP as REGISTRATION_COMPLETE. Needs the factories of an initialized controller.
   */
  def claimedPrinter(name: String, eopId: String): Printer = {
    val response = GcpClientFactory.get.registerPrinter(name, "*PPD")
    get(response.invitePageUrl.get)
    val confirm = GcpClientFactory.get.pollForRegisterConfirm(response.pollingUrl.get)
    val p = new Printer(response.printers.get.head.id.get)
    p.eopId = eopId
    p.xmppJid = confirm.xmppJid.get
    p.refreshToken = OAuthClientFactory.get.authorize(confirm.authCode.get)._2
    EopClientFactory.get.updatePrinter(p.toPrinterEntry, PrinterStatus.REGISTRATION_COMPLETE)
    p
  }

  /** A GET through the web proxy, as the connector sends it. */
  def get(url: String): JObject = new HttpClientBackend().callRemote(
    new GcpApiCommand("", Nil) { def newHttpMethod = GcpApiCommand.customUrlGetHttpMethod(url) }, Nil)

  /** The user submits a job at the stand-in. */
  def submit(printerId: String, title: String, content: String, duplex: String = "None", color: String = "Color"): Unit =
    new HttpClientBackend().callRemote(new GcpApiCommand("submit",
      List("printerid" -> printerId, "title" -> title, "duplex" -> duplex, "color" -> color),
      List(("content", "job.pdf", content))) { def newHttpMethod = GcpApiCommand.postHttpMethod }, Nil)

  def jobStatus(title: String): Option[String] = stub.jobs.values.find(_.title == title).map(_.status)

  def subscribed(jid: String): Boolean = stub.sessions.exists(s => s.subscribed && s.jid.contains(jid))

  def eventually(what: String, seconds: Int = 10)(condition: => Boolean): Unit = {
    val end = System.currentTimeMillis + seconds * 1000L
    while (!condition && System.currentTimeMillis < end) Thread.sleep(200)
    assertTrue(condition, what)
  }
}
