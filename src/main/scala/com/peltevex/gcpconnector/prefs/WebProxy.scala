package com.peltevex.gcpconnector.prefs

import java.net.{Authenticator, PasswordAuthentication, InetSocketAddress, Proxy}

import de.mabe.eop.commons.settings.EopSettings
import org.slf4j.LoggerFactory

/**
 * Class which contains the web proxy settings
 *
 * @param eopSettings eop settings object
 */
class WebProxy(eopSettings: EopSettings) {
  private val log = LoggerFactory.getLogger(this.getClass)

  //initializes all 'val' fields
  val host = eopSettings.webProxyHost.getOrElse("")
  /**
   * The port defaults to 80 and is narrowed to Int in newProxy.
   */
  val port = eopSettings.webProxyPort.getOrElse(80L)
  val username = eopSettings.webProxyUsername.getOrElse("")
  val password = eopSettings.webProxyPassword.getOrElse("")

  /**
    * @return true in case web proxy settings are defined in eop settings
    */
  def isDefined = !host.isEmpty

  /**
    * @return true in case the web proxy requires authentication
    */
  def isAuthenticated = !username.isEmpty

  /**
   *
   * @return newly created proxy base on web proxy settings
   */
  def newProxy(): Proxy = {
    var proxy: Proxy = null
    if (isDefined) {
      log.debug("Using proxy: " + host + ":" + port)
      proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port.toInt))
    } else {
      proxy = Proxy.NO_PROXY
    }

    proxy
  }

  // This runs in the constructor after the vals above; placed earlier, host and username would
  // still be null. The default authenticator is JVM-wide, so the last WebProxy built with
  // credentials wins.
  if (isDefined && isAuthenticated) { //Set global proxy authentication
    Authenticator.setDefault(new Authenticator() {
      override def getPasswordAuthentication: PasswordAuthentication = {
        log.debug("")
        new PasswordAuthentication(username, password.toCharArray)
      }
    })
  }
}
