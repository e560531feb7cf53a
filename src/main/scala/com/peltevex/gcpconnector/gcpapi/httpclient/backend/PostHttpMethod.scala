/*
 * Sends a GCP API command as a multipart/form-data POST. newHttpConnection sets the connection up
 * for POST with output enabled, and sendRequest then builds the body from the command's params and
 * files, sets the content headers and writes the body. connect is a no-op, so getOutputStream in
 * sendRequest opens the connection.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient.backend

import java.net.URL
import org.slf4j.LoggerFactory
import java.net.HttpURLConnection
import com.peltevex.gcpconnector.gcpapi.httpclient.GcpApiCommand

class PostHttpMethod extends AbstractHttpMethod {
  private val log = LoggerFactory.getLogger(getClass)

  def connect(httpConn: HttpURLConnection): Unit = {}

  def sendRequest(httpConn: HttpURLConnection, cmd: GcpApiCommand): Unit = {
    val boundary = "AaB03x"
    val data = createMultiPartContent(cmd, boundary).getBytes("UTF-8")
    httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    // Content-Length is the UTF-8 byte count, so a non-ASCII character adds more than one.
    httpConn.setRequestProperty("Content-Length", "" + data.length);
    val os = httpConn.getOutputStream
    os.write(data)
    os.flush()
    os.close()
  }

  private[backend] def createMultiPartContent(cmd: GcpApiCommand, boundary: String): String = {
    val b = new StringBuilder
    // parameters with an empty value are left out of the form
    for ((key, value) <- cmd.params) {
      if (!value.isEmpty) {
        b.append("--" + boundary + "\r\n")
        b.append("Content-Disposition: form-data; name=\"%s\"\r\n".format(key))
        b.append("\r\n")
        b.append(value + "\r\n")
      }
    }
    // File parts come after every param, and each file is always included.
    for ((key, filename, filedata) <- cmd.files) {
      b.append("--" + boundary + "\r\n")
      b.append("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"\r\n".format(key, filename))
      b.append("Content-Type: application/octet-stream\r\n")
      b.append("\r\n")
      b.append(filedata + "\r\n")
    }
    // The closing delimiter adds a trailing "--"; a single param a=1 gives
    // "--AaB03x\r\n…\r\n\r\n1\r\n--AaB03x--\r\n".
    b.append("--" + boundary + "--")
    b.append("\r\n")
    b.toString
  }

  override def newHttpConnection(url: URL): HttpURLConnection = {
    val httpConn = super.newHttpConnection(url)
    httpConn.setRequestMethod("POST")
    httpConn.setRequestProperty("Host", url.getHost + ":" + url.getPort)
    httpConn.setDoOutput(true)
    httpConn.setDoInput(true)
    httpConn
  }
}
