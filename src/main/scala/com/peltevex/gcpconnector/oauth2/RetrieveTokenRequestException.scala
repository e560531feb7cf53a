/*
 * Exceptions for failed token exchange and refresh, passing message and cause to
 * GcpClientException.
 */
package com.peltevex.gcpconnector.oauth2

import com.peltevex.gcpconnector.gcpapi.httpclient.GcpClientException

class RetrieveTokenRequestException(msg: String, t: Throwable) extends GcpClientException(msg, t)
class UpdateTokenRequestException(msg: String, t: Throwable) extends GcpClientException(msg, t)
