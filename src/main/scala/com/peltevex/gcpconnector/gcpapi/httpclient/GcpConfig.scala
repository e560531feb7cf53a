package com.peltevex.gcpconnector.gcpapi.httpclient

import net.liftweb.json._

class GcpConfig {
	//Constants
	val CLOUDPRINT_URL = "https://www.google.com/cloudprint"

	//Config properties (to be used by all api calls)
	var proxy: String = _
	/**
	 * Null until assigned. pollForRegisterConfirm appends it to the polling URL, so an unset value
	 * becomes the text "null".
	 */
	var oauthClientId: String = _
	var oauthClientSecret: String = _
	var fallbackPollingInterval: Int = _

	//Default Config values
	val OAUTH_JSON: JObject = parse(
		"""
{
  "client_secret":"YOUR_CLIENT_SECRET",
  "client_id":"YOUR_CLIENT_ID.apps.googleusercontent.com"
}
""").asInstanceOf[JObject]

  // Whether to trust all server certificates
  var trustAllCerts:Boolean = false
}
