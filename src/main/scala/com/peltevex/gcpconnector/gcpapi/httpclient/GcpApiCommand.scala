/*
 * Models a cloud-print API request as a method name, form parameters and file entries. Each
 * subclass chooses its HTTP backend through newHttpMethod. The companion object holds one POST and
 * one GET backend that every command using them shares, while custom-URL GETs get a new backend
 * per call.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient

import java.net.URLEncoder

import com.peltevex.gcpconnector.gcpapi.httpclient.backend.{AbstractHttpMethod, CustomUrlGetHttpMethod, GetHttpMethod, PostHttpMethod}

object GcpApiCommand {
  val postHttpMethod = new PostHttpMethod

  val getHttpMethod = new GetHttpMethod

  def customUrlGetHttpMethod(url: String): AbstractHttpMethod = new CustomUrlGetHttpMethod(url)
}

abstract class GcpApiCommand(val method: String, val params: List[Tuple2[String, String]], val files: List[Tuple3[String, String, String]] = List()) {
  def toQueryString: String = {
    val builder: StringBuilder = new StringBuilder
    for (param <- params) {
      // Empty values are skipped, so (printer, "My P") and (proxy, "") give "printer=My+P".
      if (!param._2.isEmpty) builder.append(URLEncoder.encode(param._1, "UTF-8") + "=" + URLEncoder.encode(param._2, "UTF-8") + "&")
    }
    val cmdStr: String = builder.toString
    // drop the trailing '&'
    cmdStr.substring(0, cmdStr.length - 1)
  }

  def newHttpMethod: AbstractHttpMethod
}
