package com.peltevex.gcpconnector.facade

/**
  * Thrown when a job download is interrupted.
  */
class InterruptedJobDownloadException(val storagePath: String, msg: String, e: Throwable) extends Exception(msg, e) {

  /**
   * Same as the main constructor, but with a null cause.
   */
  def this(storagePath: String, msg: String) = {
    this(storagePath, msg, null)
  }
}
