// Plays the EOP print server's part (the host program, which is not rebuilt): it creates
// GcpController, calls initialize(), then passes each typed command to the controller and prints
// the Status that comes back.
package eophost

import com.peltevex.gcpconnector.GcpController

import scala.io.Source

object EopHost {
  def main(args: Array[String]): Unit = {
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
