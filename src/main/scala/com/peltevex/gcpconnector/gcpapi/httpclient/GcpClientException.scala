/*
 * An unchecked exception hierarchy for the client: a base type with an optional message and cause,
 * a forbidden-request subtype with the same three constructors, and subtypes for register, delete
 * and fetch failures that take only a message.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient

class GcpClientException(
                                             message: String,
                                             t: Throwable
                                           ) extends RuntimeException(message, t) {

  def this(message: String) = this(message, null)

  def this() = this(null, null)
}

class GcpRequestForbiddenException (
                                     msg: String,
                                     t: Throwable
                                   ) extends GcpClientException(msg, t) {

  def this(message: String) = this(message, null)

  def this() = this(null, null)
}

/**
 * These take only a message and pass no cause, so getCause is null.
 */
class GcpRegisterPrinterException(msg: String) extends GcpClientException(msg)
class GcpDeletePrinterException(msg: String) extends GcpClientException(msg)
class GcpFetchJobException(msg: String) extends GcpClientException(msg)
