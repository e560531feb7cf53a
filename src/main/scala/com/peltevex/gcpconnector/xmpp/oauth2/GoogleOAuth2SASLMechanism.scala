package com.peltevex.gcpconnector.xmpp.oauth2

import org.jivesoftware.smack.SASLAuthentication
import org.jivesoftware.smack.packet.Packet
import org.jivesoftware.smack.sasl.SASLMechanism
import org.jivesoftware.smack.util.Base64
import org.slf4j.{Logger, LoggerFactory}

class GoogleOAuth2SASLMechanism(saslAuth: SASLAuthentication)
                                     extends SASLMechanism(saslAuth){

  private val log: Logger = LoggerFactory.getLogger(getClass)

  def getName(): String = {
    "X-OAUTH2"
  }

  override def authenticate(): Unit = {
    log.debug("Preparing authentication packet...")

    log.debug("authenticationId: " + authenticationId)
    log.debug("password: xxx")

    val credentials = ("\u0000" + authenticationId + "\u0000" + password).getBytes("UTF-8")
    val authText = Base64.encodeBytes(credentials, Base64.DONT_BREAK_LINES)

    val authStanza =
    <auth xmlns="urn:ietf:params:xml:ns:xmpp-sasl" xmlns:auth="http://www.google.com/talk/protocol/auth" mechanism="X-OAUTH2" auth:service="oauth2">{authText}</auth>

    log.debug("Preparing authentication packet...done")

    log.debug("Sending packet...")

    getSASLAuthentication.send(new Packet(){
      def toXML: String = {
        authStanza.toString()
      }
    })

    log.debug("Sending packet...done")
  }
}
