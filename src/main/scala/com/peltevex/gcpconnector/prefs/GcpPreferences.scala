package com.peltevex.gcpconnector.prefs

import java.io.File

import com.peltevex.gcpconnector.gcpapi.httpclient.GcpConfig
import com.peltevex.prefs.DefaultPreferences
import de.mabe.eop.commons.factory.DefaultEopSettingsFactory
import org.apache.commons.codec.binary.Base64
import org.slf4j.LoggerFactory

//TODO make it simpler to retrieve/persist custom settings

/**
 * Class which supports access to gcp related settings
 */
class GcpPreferences extends DefaultPreferences {
  private val log = LoggerFactory.getLogger(this.getClass)

  /**
   * Gcp spool folder. Creates the folder if its not existing
   * @return gcp spool folder path
   */
  def gcpSpoolFolderPath : String = {
    // tempFolderPath is joined without a separator, so it must already end with one.
    val temp = tempFolderPath + "gcpspool"
    log.debug("Using gcp spool dir: "+ temp)

    val tempFolder = new File(temp)
    // Ensure that the spool dir exists
    if (!tempFolder.exists() && !tempFolder.mkdirs()){
      log.error("Unable to create folder: " + temp)
    }

    temp
  }

  /**
   * Extract a new GcpConfig object
   *
   * @return GCP Config
   */
  def newGcpConfig: GcpConfig = {
    val eopSettings = DefaultEopSettingsFactory.get
    log.debug("Create new config...")
    val config = new GcpConfig

    // Proxy to use for all services
    config.proxy = eopSettings.attributeForKey("extsvc1prxid").getOrElse("")

    // oauth client id
    config.oauthClientId = new String(Base64.decodeBase64(eopSettings.attributeForKey("extsvc1cid").getOrElse("")))

    // oauth client secret
    config.oauthClientSecret = new String(Base64.decodeBase64(eopSettings.attributeForKey("extsvc1cs").getOrElse("")))

    // Polling interval in case instant messaging fails
    val v = eopSettings.attributeForKey("ExtSvc1fallbackpolling").getOrElse("")
    // A missing or empty value gives 0, and a non-numeric one throws NumberFormatException.
    config.fallbackPollingInterval = if (v.isEmpty) 0 else v.toInt

    log.debug("Create new config...done")
    config
  }
}
