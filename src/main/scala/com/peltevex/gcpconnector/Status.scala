package com.peltevex.gcpconnector

/**
 * Outcome of a GcpController call: success, or failure with a message.
 */
class Status(val isSuccess: Boolean) {
  var msg: String = ""
}
