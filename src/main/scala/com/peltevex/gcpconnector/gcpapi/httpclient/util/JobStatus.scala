/*
 * Four named job states, each wrapping a status string; case-class equality compares two JobStatus
 * values by that string.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient.util

object JobStatus {
  val QUEUED = new JobStatus("QUEUED")
  val IN_PROGRESS = new JobStatus("IN_PROGRESS")
  val DONE = new JobStatus("DONE")
  val ERROR = new JobStatus("ERROR")
}

case class JobStatus(value: String)
