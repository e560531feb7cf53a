package com.peltevex.gcpconnector.facade

import java.io.{File, FileInputStream, FileOutputStream, OutputStream}
import java.util.UUID

import com.peltevex.gcpconnector.concurrent.JobDownloadExecutionContext.executionCtx
import com.peltevex.gcpconnector.factory.{
  GcpClientFactory,
  GcpConfigFactory,
  OAuthClientFactory,
  XmppClientFactory
}
import com.peltevex.gcpconnector.gcpapi.httpclient.IGcpClient
import com.peltevex.gcpconnector.gcpapi.httpclient.response.{
  JsonFetchJobsResponse,
  JsonJobInfo,
  JsonListPrintersResponse,
  JsonResponse,
  JsonTicketInfo
}
import com.peltevex.gcpconnector.gcpapi.httpclient.util.JobStatus
import com.peltevex.gcpconnector.gcpapi.httpclient.GcpRequestForbiddenException
import com.peltevex.gcpconnector.model.Printer
import com.peltevex.gcpconnector.oauth2.IOAuthClient
import com.peltevex.gcpconnector.xmpp.IXmppClient
import de.mabe.eop.client.factory.EopClientFactory
import de.mabe.eop.client.types.{AdvPrintOptions, PrintJobSource}
import de.mabe.eop.commons.factory.DefaultEopSettingsFactory
import org.slf4j.LoggerFactory

import scala.collection.mutable.ListBuffer
import scala.concurrent.Future

class PrinterFacade(
    val printer: Printer,
    spoolFolder: String) {
  private val log = LoggerFactory.getLogger(getClass)

  private var gcpClient: IGcpClient = _
  private var xmppClient: IXmppClient = _
  private var oauthClient: IOAuthClient = _
  private var printJobProcessingStrategy: IPrintJobProcessingStrategy = _

  def id: String = printer.id
  def getPrintJobProcessingStrategy: IPrintJobProcessingStrategy =
    printJobProcessingStrategy

  /**
    * This will initialize the clients.
    * {@see GcpClient} and {@see OAuthClient}
    */
  def init(): Unit = {
    log.debug(s"Initializing facade for printer with id: $id")
    gcpClient = GcpClientFactory.get()
    xmppClient = XmppClientFactory.newInstance()
    oauthClient = OAuthClientFactory.get()

    log.debug(s"Initializing print job processing strategy...")
    // A positive fallback polling interval selects polling. Zero or a negative value selects the
    // XMPP listener.
    if (GcpConfigFactory.get.fallbackPollingInterval > 0) {
      log.debug(s"Setting up poll print processing strategy")
      printJobProcessingStrategy =
        new PrintJobPollProcessingStrategy(gcpClient, this)
    } else {
      log.debug(s"Setting up listener print processing strategy")
      printJobProcessingStrategy =
        new PrintJobListenerProcessingStrategy(xmppClient, this)
    }
    log.debug(s"Initializing print job processing strategy...done")
    log.debug(s"Initializing...done")
  }

  /**
    * Closes any connections.
    */
  def shutdown(): Unit =
    // The GCP and OAuth clients are only dropped, so later calls fail their require checks. Job
    // processing is stopped first, so the XMPP disconnect below isn't taken for a lost connection.
    // XMPP is disconnected only while connected, and errors are logged, not rethrown.
    try {
      if (printJobProcessingStrategy != null) {
        printJobProcessingStrategy.stopPrintJobProcessing()
      }
      if (gcpClient != null) {
        gcpClient = null
      }
      if (oauthClient != null) {
        oauthClient = null
      }
      if (xmppClient != null && xmppClient.isConnected) {
        xmppClient.disconnect()
      }
    } catch {
      case e: Exception =>
        log.error("Error while shutting down!")
        log.error(e.getMessage, e)
    }

  /**
    * Delete this printer from GCP.
    */
  def delete(): Unit = {
    require(gcpClient != null, "Initialized GCP Client is required!")
    try {
      // A forbidden error is retried exactly once after a token refresh; a second forbidden error
      // from the retry propagates to the caller.
      checkAccessToken()
      gcpClient.deletePrinter(printer.accessToken, printer.id)
    } catch {
      case e: GcpRequestForbiddenException =>
        log.debug(
          "Access forbidden, refreshing access_token and try again...")
        refreshAccessToken()
        gcpClient.deletePrinter(printer.accessToken, printer.id)
    }
  }

  /**
    * Get printer info from GCP
    * @return List of printers
    */
  def list(): Option[JsonListPrintersResponse] = {
    require(gcpClient != null, "Initialized GCP Client is required!")

    var response: JsonListPrintersResponse = null
    try {
      checkAccessToken()
      response = gcpClient.listPrinters(printer.accessToken)
    } catch {
      case e: GcpRequestForbiddenException =>
        log.debug(
          "Access forbidden, refreshing access_token and try again...")
        refreshAccessToken()
        response = gcpClient.listPrinters(printer.accessToken)
    }
    // A null client response becomes None.
    Option(response)
  }

  /**
    * Retrieves a list of all jobs waiting for this printer.
    * @return List of waiting jobs or None if there was no response.
    */
  def fetchJobs(): Option[JsonFetchJobsResponse] = {
    require(gcpClient != null, "Initialized GCP Client is required!")

    var response: JsonFetchJobsResponse = null
    try {
      checkAccessToken()
      response = gcpClient.fetchJob(printer.accessToken, printer.id)
    } catch {
      case e: GcpRequestForbiddenException =>
        log.debug(
          "Access forbidden, refreshing access_token and try again...")
        refreshAccessToken()
        response = gcpClient.fetchJob(printer.accessToken, printer.id)
    }
    Option(response)
  }

  /**
    * Downloads the print job from GCP.
    * @param job job info
    * @param outStream output stream to store job
    * @return job retrieval status information
    */
  def retrieveJob(job: JsonJobInfo,
                  outStream: OutputStream): JsonResponse = {
    require(gcpClient != null, "Initialized GCP Client is required!")

    var response: JsonResponse = null
    try {
      checkAccessToken()
      response = gcpClient.retrieveJobFile(printer.accessToken,
                                           job,
                                           outStream)
    } catch {
      case e: GcpRequestForbiddenException =>
        log.debug(
          "Access forbidden, refreshing access_token and try again...")
        refreshAccessToken()
        response = gcpClient.retrieveJobFile(printer.accessToken,
                                             job,
                                             outStream)
    }
    response
  }

  /**
    * Sets the status of a job on GCP.
    * @param job job info
    * @param status job status
    * @param errMsg optional error message, only needed if status == JobStatus.ERROR
    */
  def setJobStatus(job: JsonJobInfo,
                   status: JobStatus,
                   errMsg: String = ""): Unit = {
    require(gcpClient != null, "Initialized GCP Client is required!")
    try {
      checkAccessToken()
      // A job without an id throws NoSuchElementException here, and the forbidden handler does not
      // catch it.
      gcpClient.controlJob(printer.accessToken,
                           job.id.get,
                           status,
                           errMsg = errMsg)
    } catch {
      case e: GcpRequestForbiddenException =>
        log.debug(
          "Access forbidden, refreshing access_token and try again...")
        refreshAccessToken()
        gcpClient.controlJob(printer.accessToken,
                             job.id.get,
                             status,
                             errMsg = errMsg)
    }
  }

  /**
    * Internal helper class to process a job.
    * @param job the job
    * @param storagePath Path if this job was stored as local file.
    *                    It is an option type as we may haven't got around to actually store it
    *                    when we report back.
    * @param exception If we encouter an exception we add it as option as well.
    *                  If it'value is None the whole process was successfully.
    */
  case class JobDownloadStatus(
      job: JsonJobInfo,
      storagePath: Option[String],
      exception: Option[Exception] = None
  )

  /**
    * Processes all pending jobs for this printer.
    * @return
    */
  @throws[Exception]
  def doProcessPendingJobs(): Future[Unit] = {
    // This runs on the job-download execution context imported at the top of the file.
    Future {
      log.debug(s"Checking for pending jobs...")
      val jobsResponse = fetchJobs()
      // A missing response or a missing job list fails the returned Future with an exception
      // instead of completing it normally.
      if (jobsResponse.isEmpty || (jobsResponse.isDefined && jobsResponse.get.jobs.isEmpty)) {
        log.info(s"No jobs at printer!")
        throw new Exception("No Jobs at printer!")
      } else if (jobsResponse.get.jobs.isEmpty) {
        log.warn(s"Fetched job list is empty!")
      } else {
        var stats = processAllJobs(jobsResponse.get.jobs.get)

        val errors = stats.filter(stat => stat.exception.isDefined)
        if (errors.nonEmpty) {
          // The Int is boxed because the slf4j placeholder method takes an Object argument.
          log.warn("{} job processed with error!", errors.size.asInstanceOf[AnyRef])
        }
      }
    }
  }

  /**
    * Download all jobs from remote, store them local, submit them to EOP and set their status to done.
    * @param jobs jobs to submit
    * @return list of download status for all jobs
    */
  private[facade] def processAllJobs(
      jobs: List[JsonJobInfo]): List[JobDownloadStatus] = {
    log.debug(s"Have ${jobs.size} jobs waiting")
    val statList = ListBuffer[JobDownloadStatus]()
    jobs.foreach(job => {
      log.debug(s"Processing job: ${job.toString}")
      var fileName: Option[String] = None
      try {
        log.debug(s"Storing job...")
        fileName = Some(storeJob(job))
        log.debug(s"Stored file to: ${fileName.get}")

        log.debug(s"Retrieve ticket information...")
        // This is called directly rather than through the refresh-and-retry wrapper, so a
        // forbidden response here fails only this job.
        val ticketInfo = gcpClient.retrieveJobTicket(printer.accessToken, job)
        log.debug(s"ticketInfo: ${ticketInfo.toString}")
        log.debug(s"Retrieve ticket information...done")

        log.debug(s"Checking for allowed max file size...")
        checkForAllowedFileSize(job, fileName)
        log.debug(s"Checking for allowed max file size...done")

        log.debug(s"Submitting job data to EOP...")
        submitJobToEOP(job, ticketInfo, fileName.get)
        log.debug(s"Submitting job data to EOP...done")

        log.debug(s"Setting job status to DONE...")
        setJobStatus(job, JobStatus.DONE)
        log.debug(s"Setting job status...done")

        statList += JobDownloadStatus(job, fileName)
      } catch {
        // This case must stay before the generic Exception case. A download failure keeps the
        // stored path so the finally block still deletes the partial file, and the job status is
        // not set to ERROR.
        case e: InterruptedJobDownloadException =>
          fileName = Some(e.storagePath)
          log.error(e.getMessage)
          statList += JobDownloadStatus(job, fileName, Some(e))
        case e: Exception =>
          log.error(e.getMessage)
          log.debug(s"Setting job status to ERROR...")
          // If this call throws, no status is added for this job and the exception leaves the
          // loop, so the remaining jobs are not processed.
          setJobStatus(job, JobStatus.ERROR, errMsg = e.getMessage)
          log.debug(s"Setting job status...done")
          statList += JobDownloadStatus(job, fileName, Some(e))
      } finally {
        // The file is removed whether submission succeeded or failed, so the spool folder only
        // holds files of jobs still being processed.
        if (fileName.isDefined) {
          log.debug(s"Deleting print file...")
          deleteJobFile(fileName.get)
          log.debug(s"Deleting print file...done")
        }
      }
    })
    // The result holds at most one status per job, in the order of the input list.
    statList.toList
  }

  /**
    * Store job content to file in spool folder.
    * @param job job to store
    * @return file name / path of stored file
    *
    */
  private[facade] def storeJob(job: JsonJobInfo) = {
    val uuid = UUID.randomUUID().toString
    // A random UUID name keeps files from different jobs apart in the shared spool folder.
    val storagePath = spoolFolder + File.separator + uuid
    val outStream = new FileOutputStream(new File(storagePath))
    val response = try {
      gcpClient.retrieveJobFile(printer.accessToken, job, outStream)
    } catch {
      // The path doesn't reach the caller, so the file is deleted here.
      case e: Exception =>
        outStream.close()
        deleteJobFile(storagePath)
        throw e
    } finally {
      outStream.close()
    }

    // isFailure is an Option; if it is absent, get throws NoSuchElementException.
    if (response.isFailure.get) {
      val errMsg = "Unable to retrieve job:" + response.message.getOrElse("")
      log.error(errMsg)
      throw new InterruptedJobDownloadException(storagePath, errMsg)
    }

    storagePath
  }

  /**
    * Checks maximum allowed submission file size from server settings against job file size.
    * @param fileName path to the file
    * @param job the job
    */
  private def checkForAllowedFileSize(job: JsonJobInfo,
                                      fileName: Option[String]): Unit = {
    // File.length returns 0 for a missing file, so a missing file never trips the size limit.
    val fileSize = new java.io.File(fileName.get).length
    val maxAllowedFileSize =
      DefaultEopSettingsFactory.get.webMaxUploadFileSize
    // Integer division truncates to whole MB. With a limit of 10, a 10.9 MB file counts as 10 and
    // passes, while an 11 MB file counts as 11 and is rejected. An absent setting means no limit.
    if (maxAllowedFileSize.isDefined && ((fileSize / 1048576) > maxAllowedFileSize.get)) {
      log.warn("Not allowing this file to be transmitted.")
      log.warn(
        s"It exceeds the maximum file size of: ${maxAllowedFileSize.get}MB")
      log.warn(s"Job has a size of: ${fileSize / 1048576}MB")

      val errMsg =
        s"Job size exceeds max allowed upload size of: ${maxAllowedFileSize.get}MB"
      throw new Exception(errMsg)
    }
  }

  /**
    * Actually submit the job to EOP.
    * @param job job to submit
    * @param fileName file on local storage
    */
  private def submitJobToEOP(job: JsonJobInfo,
                             ticketInfo: JsonTicketInfo,
                             fileName: String): Unit = {
    // Get EOP client for submission
    val eopClient = EopClientFactory.get
    val fileInStream = new FileInputStream(new File(fileName))

    try {
      eopClient.submitPrintJobFile(
        fileInStream,
        "",
        job.title.getOrElse(""),
        PrintJobSource.GCP,
        printer.eopId,
        "",
        job.contentType.getOrElse(""),
        job.ownerId.getOrElse(""),
        // TODO add more EOP and GCP options here
        new AdvPrintOptions(None,
                            None,
                            None,
                            Some(ticketInfo.duplexMode.toEopMode),
                            Some(ticketInfo.isGreyColorModel),
                            None)
      )
    } finally {
      // The input stream is closed even when submission throws.
      fileInStream.close()
    }
  }

  /**
    * Deletes a job file reference by name.
    * @param fileName path to file as string
    */
  private[facade] def deleteJobFile(fileName: String): Unit = {
    val file = new File(fileName)
    // A missing file is skipped silently, and a failed delete is only logged.
    if (file.exists) {
      log.debug(s"Deleting file: $fileName")
      if (!file.delete) {
        log.warn(s"Unable to delete temp file!")
      }
    }
  }

  /**
    * This will try to refresh the GCP access_token of this printer.
    */
  def refreshAccessToken(): Unit = {
    require(oauthClient != null, "Initialized OAuthClient is required!")
    log.debug(s"Refreshing access_token...")
    val newAccessToken = oauthClient.refreshAccessToken(printer.refreshToken)
    log.debug(s"Refreshing access_token...done")

    // This updates the shared printer object, so every later request through this facade uses the
    // new token.
    this.printer.accessToken = newAccessToken
  }

  def checkAccessToken(): Unit = {
    // we always try to run with an access_token!
    if (printer.accessToken == null || printer.accessToken.isEmpty) {
      // This is thrown as a forbidden error on purpose, so each caller's
      // GcpRequestForbiddenException handler refreshes the token and retries instead of sending a
      // blank token.
      throw new GcpRequestForbiddenException(
        "Null or empty access_token!")
    }
  }

  // The call sits at the end of the constructor so it runs after log is initialized; moved above
  // that line, init would log through a null logger.
  init()
}
