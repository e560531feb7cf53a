// Stand-in for the EOP print server's global settings, which no registry serves.
package de.mabe.eop.commons.settings

import java.net.URL

class EopSettings(
    val eopApiEndpoint: Option[URL],
    val webProxyHost: Option[String],
    val webProxyPort: Option[Long],
    val webProxyUsername: Option[String],
    val webProxyPassword: Option[String],
    /** in MB */
    val webMaxUploadFileSize: Option[Long],
    attributes: Map[String, String]) {

  def attributeForKey(key: String): Option[String] = attributes.get(key)
}
