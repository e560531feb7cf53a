package com.peltevex.gcpconnector.facade

import java.util.{Timer, TimerTask}

import com.peltevex.gcpconnector.factory.GcpConfigFactory
import com.peltevex.gcpconnector.gcpapi.httpclient.IGcpClient
import org.slf4j.LoggerFactory

import scala.concurrent.Await
import scala.concurrent.duration.Duration

/**
 * Schedules itself as the task on its own timer, so each tick runs on the timer thread.
 */
class PrintJobPollProcessingStrategy(gcpClient: IGcpClient, printerFacade: PrinterFacade) extends TimerTask with IPrintJobProcessingStrategy {
  private val log = LoggerFactory.getLogger(this.getClass)

  /**
   * Daemon timer thread, so polling never keeps the JVM alive.
   */
  private val timer: Timer = new Timer(true)

  override def startPrintJobProcessing(): Unit = {
    require(gcpClient != null, "Initialized GCP client is required!")
    log.debug("Starting poll timer...")

    // Example: an interval of 5 gives a period of 300000 ms, with the first run after 2 s.
    val delay = GcpConfigFactory.get.fallbackPollingInterval
    log.debug(s"Have delay: ${delay}m")
    // the polling interval is given in minutes, the timer period in milliseconds
    timer.schedule(this, 2000, delay * 60 * 1000L)

    log.debug("Starting poll timer...done")
  }

  /**
   * Stops future runs; a run already in progress still finishes.
   */
  override def stopPrintJobProcessing(): Unit = timer.cancel()

  /**
   * Fixed-delay scheduling, and each run waits for its processing, so runs never overlap; a failed
   * future is not rethrown, as that would end the timer.
   */
  override def run(): Unit = {
    log.trace("Processing pending jobs...")

    Await.ready(printerFacade.doProcessPendingJobs(), Duration.Inf)

    log.trace("Processing pending jobs...done")
  }
}
