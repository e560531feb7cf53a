/*
 * Keeps a printer listening for job notifications over XMPP. Starting connects and logs in if
 * needed, registers this object as the connection listener and subscribes. It then submits a loop
 * to the XMPP-wait executor that blocks on waitForJob and waits until pending jobs are processed
 * for each notification. The shared futureMayRun flag and the futureTask handle let stop and
 * reconnect end that loop. On a closed connection, ReInitAfterDisconnect tears everything down and
 * retries starting every 30 seconds until connected or 30 minutes pass.
 */
package com.peltevex.gcpconnector.facade

import java.util.concurrent.Future
import com.peltevex.gcpconnector.gcpapi.httpclient.GcpRequestForbiddenException
import com.peltevex.gcpconnector.xmpp.IXmppClient
import org.jivesoftware.smack.{ConnectionListener, XMPPException}
import org.slf4j.LoggerFactory
import scala.concurrent.Await
import scala.concurrent.duration.Duration
import com.peltevex.gcpconnector.concurrent.XmppWaitExecutionContext._

class PrintJobListenerProcessingStrategy(xmppClient: IXmppClient, printerFacade: PrinterFacade)
    extends IPrintJobProcessingStrategy with ConnectionListener {

  private val log = LoggerFactory.getLogger(getClass)
  /**
   * Set only when a start reaches submit; it stays null if every start so far failed earlier.
   */
  private var futureTask: Future[_] = _
  /**
   * Checked before each wait, so setting it false ends the loop only after the current waitForJob
   * returns or is interrupted.
   */
  private var futureMayRun = true

  override def startPrintJobProcessing() = {
    require(xmppClient != null, "Initialized XMPP client is required!")
    log.debug("Setting up notification listener...")
    try {
      if (!xmppClient.isConnected) {
        log.debug("Not connected, connecting now...")
        xmppClient.connect()
        log.debug("Not connected, connecting now...done")
      }
      if (!xmppClient.isLoggedIn) {
        log.debug("Not logged in, logging in now...")
        loginXmpp()
        log.debug("Not logged in, logging in now...done")
      }
      xmppClient.addConnectionListener(this)
      xmppClient.subscribe()
      // Stop and reInit leave this false, so it must be reset here or a newly submitted loop would
      // exit at once.
      futureMayRun = true
      // the endless waiting for packets runs in parallel so it doesn't block the caller
      futureTask = executor.submit(
        new Runnable {
          override def run(): Unit = {
            while (futureMayRun) {
              log.debug("Waiting for next...")
              waitPacket()
            }
          }
        })
    } catch {
      // XMPPException is rethrown so the retry loop in reInit can catch it and try again; any
      // other exception is only logged and the call returns normally.
      case ex: XMPPException => log.error(ex.getMessage)
                                throw ex
      case ex: Exception => log.error(ex.getMessage)
    }
  }

  private def loginXmpp() = {
    require(xmppClient != null, "Initialized XMPP client is required!")
    try {
      // A forbidden login leads to a token refresh and exactly one more login attempt; a second
      // failure propagates to the caller.
      printerFacade.checkAccessToken()
      xmppClient.login(printerFacade.printer.xmppJid, printerFacade.printer.accessToken)
    } catch {
      case ex: GcpRequestForbiddenException =>
        log.warn("Access forbidden, refreshing access_token...")
        log.warn(ex.getMessage)
        printerFacade.refreshAccessToken()
        xmppClient.login(printerFacade.printer.xmppJid, printerFacade.printer.accessToken)
    }
  }

  override def stopPrintJobProcessing() = {
    futureMayRun = false
    xmppClient.removeConnectionListener(this)
    if (futureTask != null) futureTask.cancel(true)
  }

  private def waitPacket() = {
    val printerId = xmppClient.waitForJob()
    if (printerId.isDefined) {
      log.debug("Received job for printerId: {}", printerId)
      log.debug("Processing job...")
      // Blocks this loop thread with no timeout until processing completes, so the next
      // notification is not awaited before then; Await.ready does not rethrow a failed future.
      Await.ready(printerFacade.doProcessPendingJobs(), Duration.Inf)
      log.debug("Processing job...done")
    }
  }

  override def connectionClosed(): Unit = {
    log.debug("Upon connectionClosed we go the rough the whole process, creating a new connection object " +
      "and such in the hope to be able to re-create the connection!");
    // reInit runs synchronously inside this callback and can sleep for about 30 minutes before
    // returning.
    new ReInitAfterDisconnect(this).reInit()
  }

  override def reconnectionFailed(e: Exception): Unit = {
    log.warn(e.getMessage)
    if (e.getCause != null && e.getCause.getMessage != null)
      log.warn(e.getCause.getMessage)
  }

  override def reconnectionSuccessful(): Unit = {
    log.debug("")
  }

  override def connectionClosedOnError(e: Exception): Unit = {
    log.warn(e.getMessage)
    if (e.getCause != null && e.getCause.getMessage != null)
      log.warn(e.getCause.getMessage)

    // we need to re-create the connection object, re-login, re-subscribe etc. Well, pretty much like we do
    // on application start...
    new ReInitAfterDisconnect(this).reInit()
  }

  /**
   * Only the final countdown step, zero seconds, is logged.
   */
  override def reconnectingIn(seconds: Int): Unit = if (seconds == 0) log.debug("Reconnecting...")

  // because we're listening for new jobs by waiting for xmpp notifications, a closed (lost) xmpp
  // connection needs a reconnect, login etc again. So we manually close the current/old xmpp conn,
  // cancel the current job-waiting-listening-future-task and then re-init all the connection stuff.
  class ReInitAfterDisconnect(processor: PrintJobListenerProcessingStrategy) {

    def reInit(): Unit = {
      futureMayRun = false
      log.debug("Removing connection listener...")
      // The listener is removed before disconnecting, so the disconnect below does not call back
      // into connectionClosed and start another reInit.
      xmppClient.removeConnectionListener(processor)
      log.debug("Removing connection listener...done")
      try {
        if (xmppClient.isConnected) {
          log.debug("Client still connected, disconnecting...")
          xmppClient.disconnect()
          log.debug("Disconnecting...done")
        }
      } catch {
        case ex: Exception => log.error(ex.getMessage)
      }
      log.debug("Cancel future task...")
      // Passing true interrupts the thread blocked in waitForJob. There is no task when the last
      // start failed before submitting it.
      val stat = futureTask != null && futureTask.cancel(true)
      log.debug("Cancel future task...done")
      log.debug("Future canceled: " + stat)
      // The loop sleeps 30 s before each attempt. If every attempt returns at once, about 60
      // attempts fit before the check at 30 elapsed minutes gives up.
      val timeManager = new GiveUpTimeManager();
      var xmppInit = true
      // The condition is checked before each attempt, and the loop ends as soon as the client
      // reports connected.
      while (!xmppClient.isConnected) {
        log.debug(s"Time left until giving up reconnect: ${timeManager.timeLeftInMinutes} minutes")
        if (timeManager.isTimeUp) {
          log.warn(s"${timeManager.giveUpTimeInMinutes} minutes reached and no reconnect possible, giving up now!")
          return
        }
        log.debug(s"Waiting ${timeManager.sleepTimeInSeconds} sec until reconnection attempt...")
        Thread.sleep(1000 * timeManager.sleepTimeInSeconds)
        // init runs only once per reInit, before the first attempt, and later attempts reuse that
        // connection object.
        if (xmppInit) {
          xmppClient.init()
          xmppInit = false
        }
        try {
          // On success this re-adds the listener and submits a new waiting loop.
          startPrintJobProcessing()
        } catch {
          case ex: XMPPException => log.error(ex.getMessage)
        }
      }
    }
  }
}

/**
 * Elapsed time is measured from construction by default and truncated to whole minutes. For
 * example, 89,999 ms counts as 1 minute, so 29 minutes remain, and time is up only once 1,800,000
 * ms have passed.
 */
class GiveUpTimeManager(startTime: Long = System.currentTimeMillis) {
  def sleepTimeInSeconds: Long = 30
  def giveUpTimeInMinutes: Long = 30
  def diffTimeInMinutes: Long = asMinutes(System.currentTimeMillis() - startTime)
  def timeLeftInMinutes: Long = giveUpTimeInMinutes - diffTimeInMinutes
  def isTimeUp: Boolean = diffTimeInMinutes >= giveUpTimeInMinutes
  def asMinutes(millis: Long): Long = millis / 60000
}
