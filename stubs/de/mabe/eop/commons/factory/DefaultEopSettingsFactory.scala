// Stand-in for the EOP print server's settings factory, which no registry serves. The XML format is
// this stand-in's own: one element per setting, and <attribute key="...">value</attribute> for the rest.
package de.mabe.eop.commons.factory

import java.net.URL

import de.mabe.eop.commons.settings.EopSettings

import scala.xml.Elem

object DefaultEopSettingsFactory extends AbstractFactory[EopSettings] {

  def newInstanceFromXml(xml: Elem): EopSettings = {
    def value(name: String) = (xml \ name).headOption.map(_.text.trim).filter(_.nonEmpty)
    new EopSettings(
      value("eopApiEndpoint").map(new URL(_)),
      value("webProxyHost"),
      value("webProxyPort").map(_.toLong),
      value("webProxyUsername"),
      value("webProxyPassword"),
      value("webMaxUploadFileSize").map(_.toLong),
      (xml \ "attribute").map(a => (a \@ "key") -> a.text.trim).toMap)
  }
}
