// Stand-in for the EOP print server's job source type, which no registry serves.
package de.mabe.eop.client.types

case class PrintJobSource(name: String)

object PrintJobSource {
  val GCP = PrintJobSource("GCP")
}
