/*
 * Wraps Google OAuth2 token requests. authorize trades an authorization code for an access token
 * and a refresh token, and refreshAccessToken gets a new access token from a refresh token. Both
 * build a new HTTP transport per call through newNetHttpTransport, which routes through the web
 * proxy when WebProxyFactory has one defined. Both read the client id and secret from
 * GcpConfigFactory on each call. IOExceptions from the requests are logged and rethrown as the
 * token exceptions the trait declares.
 */
package com.peltevex.gcpconnector.oauth2

import java.io.IOException

import com.peltevex.gcpconnector.factory._
import com.google.api.client.googleapis.auth.oauth2._
import com.google.api.client.http.javanet.NetHttpTransport
import com.google.api.client.json.jackson2.JacksonFactory
import org.slf4j.{Logger, LoggerFactory}

trait IOAuthClient {

  /**
   * Exchanges an authorization code for an access token and a refresh token
   *
   * @return (access token, refresh token)
   */
  @throws[RetrieveTokenRequestException](classOf[RetrieveTokenRequestException])
  def authorize(authCode: String): (String, String)

  /**
   * Requests a new access token using the given refresh token
   *
   * @return access token
   */
  @throws[UpdateTokenRequestException](classOf[UpdateTokenRequestException])
  def refreshAccessToken(refreshToken: String): String

  /**
   * Creates a new NetHttpTransport with proxy settings
   */
  def newNetHttpTransport: NetHttpTransport
}

class OAuthClient extends IOAuthClient {

  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  /**
   * @inheritdoc
   */
  @throws[RetrieveTokenRequestException](classOf[RetrieveTokenRequestException])
  def authorize(authCode: String): Tuple2[String, String] = {
    log.debug("")

    try {
      // The "oob" redirect URI must match the one used when the authorization code was issued, or
      // the exchange is rejected.
      val response: GoogleTokenResponse = new GoogleAuthorizationCodeTokenRequest(
        newNetHttpTransport,
        new JacksonFactory(),
        GcpConfigFactory.get.oauthClientId,
        GcpConfigFactory.get.oauthClientSecret,
        authCode, "oob").execute()

      new Tuple2[String, String](response.getAccessToken, response.getRefreshToken)
    } catch {
      // Only IOException is caught; any other exception passes through unwrapped.
      case e: IOException =>
        log.error(e.getMessage)
        throw new RetrieveTokenRequestException(s"Unable to retrieve Tokens!", e)
    }
  }

  /**
   * @inheritdoc
   */
  @throws[UpdateTokenRequestException](classOf[UpdateTokenRequestException])
  def refreshAccessToken(refreshToken: String): String = {
    log.debug("")
    try {
      val response: GoogleTokenResponse = new GoogleRefreshTokenRequest(
        newNetHttpTransport,
        new JacksonFactory(),
        refreshToken,
        GcpConfigFactory.get.oauthClientId,
        GcpConfigFactory.get.oauthClientSecret).execute()
      // Only the access token is returned, so the caller keeps using the refresh token it already
      // holds.
      response.getAccessToken
    } catch {
      case e: IOException =>
        log.error(e.getMessage)
        throw new UpdateTokenRequestException(s"Unable to refresh access tokens!", e)
    }
  }

  /**
   * Creates a new NetHttpTransport with proxy settings
   *
   * @return NetHttpTransport
   */
  override def newNetHttpTransport: NetHttpTransport = {
    var transport: NetHttpTransport = null

    if(WebProxyFactory.get.isDefined) {
      log.debug(s"Using proxy: ${WebProxyFactory.get.host}:${WebProxyFactory.get.port}")
      transport = new NetHttpTransport.Builder()
        .setProxy(WebProxyFactory.get.newProxy())
        .build()
    } else {
      // Without a proxy, the default constructor connects directly.
      transport = new NetHttpTransport()
    }

    transport
  }
}
