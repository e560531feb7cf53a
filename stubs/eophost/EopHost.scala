// Plays the EOP print server's part (the host program, which is not rebuilt): it creates
// GcpController, calls initialize(), then passes each typed command to the controller and prints
// the Status that comes back.
package eophost

import com.peltevex.gcpconnector.GcpController
import com.peltevex.gcpconnector.factory.WebProxyFactory
import com.peltevex.gcpconnector.prefs.WebProxy
import com.peltevex.gcpconnector.xmpp.XmppClient
import com.peltevex.prefs.{DefaultPreferences, Preferences}
import de.mabe.eop.commons.factory.DefaultEopSettingsFactory

import scala.io.Source

object EopHost {
  /**
   * Smack checks the XMPP server's certificate against its own trust store setting, by default the
   * JDK's: this points it at the given file. XmppClient's settings read the web proxy, so the EOP
   * settings must be loaded.
   */
  def trustXmppServerFrom(trustStore: String): Unit = {
    WebProxyFactory.initFrom(new WebProxy(DefaultEopSettingsFactory.get()))
    XmppClient.config.setTruststorePath(trustStore)
  }

  def main(args: Array[String]): Unit = {
    // the JVM's trust store, where one is given (the stand-in's, in the README)
    Option(System.getProperty("javax.net.ssl.trustStore")).foreach { trustStore =>
      Preferences.get[DefaultPreferences]
      trustXmppServerFrom(trustStore)
    }
    val controller = new GcpController
    controller.initialize()
    println("Commands: register NAME EOP_PRINTER_ID [PPD_FILE] | delete GOOGLE_PRINTER_ID | settings | quit")
    for (line <- Source.stdin.getLines.map(_.trim).takeWhile(_ != "quit") if line.nonEmpty) {
      val status = line.split("\\s+").toList match {
        case List("register", name, eopId) => Some(controller.registerPrinter(name, eopId))
        case List("register", name, eopId, ppdFile) =>
          val ppd = Source.fromFile(ppdFile)
          try Some(controller.registerPrinter(name, eopId, Some(ppd.mkString))) finally ppd.close()
        case List("delete", googleId) => Some(controller.deletePrinter(googleId))
        case List("settings") => controller.onGlobalSettingsChanged(); None
        case _ => println("Unknown command: " + line); None
      }
      status.foreach(s => println(if (s.isSuccess) "OK" else "FAILED: " + s.msg))
    }
    System.exit(0)
  }
}
