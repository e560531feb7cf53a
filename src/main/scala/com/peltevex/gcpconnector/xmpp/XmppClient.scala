/*
 * Connects to Google's XMPP service at talk.google.com:5222, logs in with an OAuth2 access token
 * through an X-OAUTH2 SASL mechanism, subscribes to cloud print push notifications and turns
 * incoming messages into printer ids. The companion object builds one ConnectionConfiguration when
 * it is first used, optionally through an HTTP proxy, and all clients share it. Each client
 * creates its connection and job collector on construction. Callers then connect, log in,
 * subscribe, and either poll with checkForJob or block with waitForJob. XMPP failures whose
 * message contains "not-authorized" become GcpRequestForbiddenException, and other failures are
 * rethrown unchanged.
 */
package com.peltevex.gcpconnector.xmpp

import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.packet.Packet
import org.jivesoftware.smack.PacketCollector
import org.jivesoftware.smack.XMPPException
import collection.JavaConversions._
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.packet.DefaultPacketExtension
import org.apache.commons.codec.binary.Base64
import org.jivesoftware.smack.ConnectionListener
import com.peltevex.gcpconnector.xmpp.oauth2.GoogleOAuth2SASLMechanism
import org.jivesoftware.smack.SASLAuthentication
import com.peltevex.gcpconnector.gcpapi.httpclient.GcpRequestForbiddenException
import org.jivesoftware.smack.proxy.ProxyInfo
import org.jivesoftware.smack.proxy.ProxyInfo.ProxyType
import com.peltevex.gcpconnector.factory.WebProxyFactory
import org.slf4j.LoggerFactory

trait IXmppClient {
  def init()
  def connect()
  def addConnectionListener(listener : ConnectionListener)
  def removeConnectionListener(listener : ConnectionListener)
  def cancelJobProcessing()
  def cancelAndReinstateJobCollector()
  /**
   * @throws GcpRequestForbiddenException, XMPPException
   */
  @throws(classOf[GcpRequestForbiddenException])
  def login(xmppJid:String, accessToken:String)
  def isLoggedIn : Boolean
  def isConnected : Boolean
  def subscribe()
  /**
   * Returns the raw packet XML, while waitForJob returns the decoded printer id.
   */
  def checkForJob() : Option[String]
  def waitForJob() : Option[String]
  def disconnect()
}

object XmppClient {
  private val log = LoggerFactory.getLogger(getClass)
  
  val webProxy = WebProxyFactory.get
  /**
   * This is assigned exactly once by the object initializer below and read by every
   * XmppClient.init.
   */
  var config:ConnectionConfiguration = _
  
  if(webProxy.isDefined) {
    val proxy = new ProxyInfo(ProxyType.HTTP, webProxy.host, webProxy.port.toInt, webProxy.username, webProxy.password)
    log.debug("Using proxy: " + webProxy.host + ":" + webProxy.port)
    config = new ConnectionConfiguration("talk.google.com", 5222, "gmail.com", proxy)
  }else{
    config = new ConnectionConfiguration("talk.google.com", 5222, "gmail.com")
  }
    // Don't load the roster at login
  config.setRosterLoadedAtLogin(false)
  // Don't send presence
  config.setSendPresence(false);
  // No automatic reconnection
  config.setReconnectionAllowed(false);
  // Please do use SASLAuthentication
  config.setSASLAuthenticationEnabled(true)
  // required refuses a server that doesn't offer TLS, so the access token is never sent in clear.
  config.setSecurityMode(ConnectionConfiguration.SecurityMode.required)
  // Prepare SASLAuthentication to allow X-OAuth2 authentication
  log.debug("Preparing SASLAuthentication...")
  SASLAuthentication.registerSASLMechanism("X-OAUTH2",
    classOf[GoogleOAuth2SASLMechanism]);
  // Index 0 puts X-OAUTH2 first in Smack's preference list, so it is tried before other mechanisms
  // the server offers.
  SASLAuthentication.supportSASLMechanism("X-OAUTH2", 0);
  log.debug("Preparing SASLAuthentication...done")
}

class XmppClient() extends IXmppClient {
  private val log = LoggerFactory.getLogger(getClass)
  
  private var con:XMPPConnection = _
  /**
   * This is null between cancelJobProcessing and the next initJobCollector, so the require checks
   * in checkForJob and waitForJob fail in that window.
   */
  private var jobCollector:PacketCollector = _
  /**
   * This is set only after a successful login and reset to null when a login fails.
   */
  private var bareJid:String = _
  
  // Running init in the constructor means a new client always has a connection and a collector
  // before any other call.
  init()

  def init() {
    // 1) Set up the connection
    log.debug("Setting up connection...")
    con = new XMPPConnection(XmppClient.config)
    log.debug("Setting up connection...done")
    
    initJobCollector()
  }
  
  protected def initJobCollector() {
    // 2) Set up job packet filter and collector to forward print jobs
    log.debug("Setting up job packet filter...")
    // Only messages of type normal are queued, so other packets never reach checkForJob or
    // waitForJob.
    jobCollector = this.con.createPacketCollector(
        new MessageTypeFilter(Message.Type.normal))
    log.debug("Setting up job packet filter...done")    
  }

  def connect() {
    try {
      // 3) Connect
      log.debug("Connecting...")
      con.connect
      log.debug("Connecting...done")
      log.debug("Using TLS: " + con.isUsingTLS)
    } catch {
      case e:XMPPException => {
        log.error(e.getMessage)
        // The error is matched on its message text. A message containing "not-authorized" is
        // wrapped in GcpRequestForbiddenException with the original as its cause.
        if(e.getMessage.contains("not-authorized")) {
          log.error("not-authorized")
          throw new GcpRequestForbiddenException(e.getMessage, e)
        }
        throw e
      }
    }
  }
  
  def addConnectionListener(listener : ConnectionListener) {
    con.addConnectionListener(listener)
  }

  def removeConnectionListener(listener : ConnectionListener) {
    con.removeConnectionListener(listener)
  }

  def cancelJobProcessing() {
    // The null check lets this be called repeatedly. Clearing the field marks the collector as
    // gone.
    if(jobCollector != null) {
    	log.debug("Cancelling job collector...")
        jobCollector.cancel()
        log.debug("Cancelling job collector...done")
        jobCollector = null
    }
  }
  
  def cancelAndReinstateJobCollector() {
    // The old collector is cancelled before its replacement is created on the same connection.
    cancelJobProcessing()
    initJobCollector()
  }
  
  /**
   * @throws GcpRequestForbiddenException, XMPPException
   */
  @throws(classOf[GcpRequestForbiddenException])
  def login(xmppJid:String, accessToken:String) {
    try {
      log.debug("Logging in as " + xmppJid)
      con.login(xmppJid, accessToken)
      log.debug("Login success")
      // This runs only after con.login returns, so the require in subscribe passes only after a
      // successful login.
      this.bareJid = xmppJid
    }catch  {
      case e:XMPPException => {
        bareJid = null
        log.error(e.getMessage)
        if(e.getMessage.contains("not-authorized")) {
          log.error("not-authorized")
          throw new GcpRequestForbiddenException(e.getMessage, e)
        }
        throw e
      }
    }
    
  }
	  
  def isLoggedIn : Boolean = {
    con.isAuthenticated
  }
  
  def isConnected : Boolean = {
    con.isConnected
  }
  
  def subscribe() {
    require(bareJid != null, "Require bareJid!")
    // If a login succeeded earlier but the session is no longer authenticated, this only logs a
    // warning and sends nothing.
    if(isLoggedIn) {
      log.debug("Subscribing to notifications for user: " + bareJid)
      con.sendPacket(new CloudPrintSubscriptionIQ(bareJid))
    } else
      log.warn("Not logged in!")  
  }

  /**
   * Non blocking version
   */
  def checkForJob() : Option[String] = {
    require(jobCollector != null)
    log.trace("checking for job...")
    // pollResult yields null when the queue is empty. Null matches no typed pattern, so it falls
    // through to None.
    jobCollector.pollResult match {
      case p:Packet => {
        return Some(p.toXML)
      }
      case _ => return None 
    }
  }

  /**
   * Blocking version
   */
  def waitForJob() : Option[String] = {
    require(jobCollector != null)

    var result:Option[String] = None
    // The condition is rechecked after every packet or caught exception. Interruptions and errors
    // therefore retry while the session is still logged in and connected.
    while(!result.isDefined && isLoggedIn && isConnected) {
      try {
        log.debug("Waiting for next print job packet...")
        val p = jobCollector.nextResult()
        log.debug("Got it!")
        // A packet with no extensions, or whose first extension is not a DefaultPacketExtension,
        // is skipped, and the loop waits again.
        if(p.getExtensions != null && p.getExtensions.size > 0) {
          // The printer id comes Base64-encoded in the "data" field of the first extension
          p.getExtensions.toList.head match {
            case extension:DefaultPacketExtension => {
              val printerId = extension.getValue("data")
              /**
               * The Base64 text is decoded with the platform default charset. For example, "YWJj"
               * becomes "abc".
               */
              val decodedPrinterId = new String(Base64.decodeBase64(printerId))
              result = Option(decodedPrinterId)
            }
            case _ =>
          }
        }
      }catch {
        case e:InterruptedException => log.debug("Waiting for job was interrupted!")
        case e: Exception => log.error(e.getMessage)
      }
    }
    // The result is None only when the loop ended because the session was logged out or
    // disconnected.
    result
  }
  
  def disconnect() {
    // The guard makes calling this on an unconnected client a no-op.
    if(con.isConnected)
      con.disconnect()
  }
}
