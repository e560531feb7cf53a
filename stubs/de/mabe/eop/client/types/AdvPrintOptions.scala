// Stand-in for the EOP print server's advanced print options, which no registry serves. The
// connector sets only the duplex mode and the greyscale flag; the other options stay unnamed here.
package de.mabe.eop.client.types

case class AdvPrintOptions(
    option1: Option[String],
    option2: Option[String],
    option3: Option[String],
    duplexMode: Option[Int],
    greyscale: Option[Boolean],
    option6: Option[String])
