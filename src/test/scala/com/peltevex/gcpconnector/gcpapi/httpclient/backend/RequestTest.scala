/*
 * Checks how API commands become request data: the query string of a job control command and the
 * multipart body of a printer registration.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient.backend

import com.peltevex.gcpconnector.gcpapi.httpclient.{ControlJobCommand, RegisterPrinterCommand}
import com.peltevex.gcpconnector.gcpapi.httpclient.util.JobStatus
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RequestTest {

  @Test def queryStringSkipsEmptyValuesAndEncodes(): Unit = {
    // Spaces encode as + and ! as %21, as in form URL encoding, with the parameters in the order
    // jobid, status, message.
    assertEquals("jobid=j+1&status=ERROR&message=too+big%21",
      new ControlJobCommand("j 1", JobStatus.ERROR, errorMsg = "too big!").toQueryString)
  }

  @Test def multipartBodyHasParametersBeforeFilesAndSkipsEmptyParameters(): Unit = {
    // The empty second argument yields no form part, B is the boundary, and the file part follows
    // the printer parameter.
    val body = new PostHttpMethod().createMultiPartContent(new RegisterPrinterCommand("Office", "", "*PPD"), "B")
    assertEquals(
      "--B\r\nContent-Disposition: form-data; name=\"printer\"\r\n\r\nOffice\r\n" +
        "--B\r\nContent-Disposition: form-data; name=\"capabilities\"; filename=\"capabilities\"\r\n" +
        "Content-Type: application/octet-stream\r\n\r\n*PPD\r\n--B--\r\n", body)
  }
}
