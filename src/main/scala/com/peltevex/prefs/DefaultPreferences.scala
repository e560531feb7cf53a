package com.peltevex.prefs

import java.io.File

import de.mabe.eop.commons.factory.DefaultEopSettingsFactory
import org.slf4j.LoggerFactory

import scala.xml.XML

/**
 * Folders and files of the EOP server. Loads the EOP settings file into DefaultEopSettingsFactory
 * when the factory is not initialized yet.
 */
class DefaultPreferences {
  private val log = LoggerFactory.getLogger(this.getClass)

  /**
   * @return the jetty.home system property, ending with a separator
   */
  def jettyHome: String = withSeparator(System.getProperty("jetty.home", "."))

  /**
   * @return the java.io.tmpdir system property, ending with a separator
   */
  def tempFolderPath: String = withSeparator(System.getProperty("java.io.tmpdir"))

  def eopSettingsFile: String = jettyHome + "eop_settings.xml"

  private def withSeparator(path: String): String = if (path.endsWith(File.separator)) path else path + File.separator

  if (!DefaultEopSettingsFactory.isInitialized()) {
    log.debug("Loading eop settings from " + eopSettingsFile + "...")
    DefaultEopSettingsFactory.initFrom(DefaultEopSettingsFactory.newInstanceFromXml(XML.loadFile(eopSettingsFile)))
    log.debug("Loading eop settings...done")
  }
}
