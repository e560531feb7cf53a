// Stand-in for the EOP print server's client, which no registry serves. The EOP server is not
// rebuilt: its printers are kept in the plain file printers.txt of one folder (a line per printer:
// id, name, description, status, google id, xmpp jid, refresh token, invite URL, tab separated), and
// each submitted job's bytes are stored there with a line in jobs.txt, so a run can be checked by
// reading the folder.
package de.mabe.eop.client

import java.io.{File, FileOutputStream, InputStream}
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.{Files, StandardOpenOption}

import de.mabe.eop.client.response.PrinterEntry
import de.mabe.eop.client.types.{AdvPrintOptions, PrintJobSource, PrinterStatus}
import org.apache.commons.io.IOUtils

import scala.collection.JavaConverters._

class EopClient(folder: File) {
  private val printersFile = new File(folder, "printers.txt")
  private val jobsFile = new File(folder, "jobs.txt")
  folder.mkdirs()

  private def read(): List[Array[String]] = synchronized {
    if (!printersFile.exists) Nil
    else Files.readAllLines(printersFile.toPath, UTF_8).asScala.filter(_.nonEmpty).map(_.split("\t", -1).padTo(8, "")).toList
  }

  def getAllPrinters(includeAll: Boolean): List[PrinterEntry] = read().map { f =>
    val p = new PrinterEntry(f(0), f(1), f(2))
    p.status = PrinterStatus(f(3))
    p.gcpPrinterId = f(4)
    p.xmppJid = f(5)
    p.refreshToken = f(6)
    p
  }

  def updatePrinter(entry: PrinterEntry, status: PrinterStatus): Unit = updatePrinter(entry, status, "")

  /**
   * Sets the printer's status, google id, jid, refresh token and invite URL; an unknown id is added.
   */
  def updatePrinter(entry: PrinterEntry, status: PrinterStatus, inviteUrl: String): Unit = synchronized {
    val rows = read()
    val old = rows.find(_ (0) == entry.id)
    def keep(value: String, index: Int) = if (value.nonEmpty) value else old.map(_ (index)).getOrElse("")
    val row = Array(entry.id, keep(entry.name, 1), keep(entry.description, 2), status.v(),
      entry.gcpPrinterId, entry.xmppJid, entry.refreshToken, inviteUrl).map(v => Option(v).getOrElse(""))
    val lines = (if (old.isDefined) rows.map(r => if (r eq old.get) row else r) else rows :+ row).map(_.mkString("\t"))
    Files.write(printersFile.toPath, lines.asJava, UTF_8)
  }

  def submitPrintJobFile(stream: InputStream, fileName: String, title: String, source: PrintJobSource,
                         eopPrinterId: String, userName: String, contentType: String, ownerId: String,
                         options: AdvPrintOptions): Unit = synchronized {
    val jobFile = File.createTempFile("job-", ".dat", folder)
    val out = new FileOutputStream(jobFile)
    try IOUtils.copy(stream, out) finally out.close()
    val line = Seq("file=" + jobFile.getName, "title=" + title, "printer=" + eopPrinterId, "source=" + source.name,
      "contentType=" + contentType, "owner=" + ownerId, "duplex=" + options.duplexMode.getOrElse(""),
      "greyscale=" + options.greyscale.getOrElse("")).mkString("\t") + "\n"
    Files.write(jobsFile.toPath, line.getBytes(UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
  }
}
