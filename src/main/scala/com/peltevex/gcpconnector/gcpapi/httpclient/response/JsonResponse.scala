package com.peltevex.gcpconnector.gcpapi.httpclient.response

import com.peltevex.gcpconnector.Status
import de.mabe.eop.commons.json.JsonAccess
import net.liftweb.json._
import JsonDSL._

object JsonResponse {

  /** Generischer JSON String für die Rückgabe von Erfolg an einen Aufrufer */
  def successJson: JsonResponse = new JsonResponse(("success" -> true) ~ ("message" -> ""))

  /** Generischer JSON String für die Rückgabe von Fehler an einen Aufrufer */
  def failureJson(message: String): JsonResponse = new JsonResponse(("success" -> false) ~ ("message" -> message))
}

/** Antwortdaten im JSON Format von der Cloud Print API.
  *
  * @param js
  * JSON Objekt mit den Informationen
  */
class JsonResponse(js: JObject) extends JsonAccess(js) {

  def isSuccess: Option[Boolean] = getValue[Boolean]("success")

  /**
   * Stays None when success is absent, so absence is not reported as failure here.
   */
  def isFailure: Option[Boolean] = if (isSuccess.isDefined) Some(!isSuccess.get) else None

  def message: Option[String] = getValue[String]("message")

  def toStatus: Status = {
    // A response without success counts as failed.
    val s = new Status(isSuccess.getOrElse(false))
    // Only failures carry a message; a missing one becomes the empty string.
    if (!s.isSuccess) s.msg = message.getOrElse("")
    s
  }
}

/** JSON Daten von der CloudPrint API für das Anlegen oder Abfragen eines Druckers.
  *
  * @param json
  * JSON Objekt mit den Informationen
  */
class JsonPrinterData(json:JObject) extends JsonResponse(json) {

  /**
   * A missing printers key and an empty array both give None, so callers never see Some(Nil). Each
   * element is cast to JObject.
   */
  def printers: Option[List[JsonPrinterInfo]] = {
    val value = getValue[JArray]("printers")
    if(value.isDefined){
      val printers = value.get.arr
      if(printers.nonEmpty) {
        return Some(printers.map(p => new JsonPrinterInfo(p.asInstanceOf[JObject])))
      }
    }
    None
  }

}

/** JSON Antwort für abgerufene Druckaufträge.
  *
  * @param json
  * JSON Objekt mit den Informationen
  */
class JsonFetchJobsResponse(json:JObject) extends JsonResponse(json) {

  /**
   * As with printers, a missing or empty jobs array gives None rather than Some(Nil).
   */
  def jobs: Option[List[JsonJobInfo]] = {
    val value = getValue[JArray]("jobs")
    if(value.isDefined){
      val jobs = value.get.arr
      if(jobs.nonEmpty) {
        return Some(jobs.map(p => new JsonJobInfo(p.asInstanceOf[JObject])))
      }
    }
    None
  }

}

/** Antwort für /list */
class JsonListPrintersResponse(json:JObject) extends JsonPrinterData(json)

/** Antwort von /register */
class JsonRegisterPrinterResponse(json:JObject) extends JsonPrinterData(json) {

  def regToken: Option[String] = getValue[String]("registration_token")

  /**
   * Always Some: a missing token_duration becomes 0, and the value arrives as a string, so "600"
   * yields Some(600).
   */
  def tokenDuration: Option[Int]= Some(getValue[String]("token_duration").getOrElse("0").toInt)

  def pollingUrl: Option[String] = getValue[String]("polling_url")

  def inviteUrl:Option[String] = getValue[String]("invite_url")

  def invitePageUrl:Option[String] = getValue[String]("invite_page_url")

  def completeInviteUrl:Option[String] = getValue[String]("complete_invite_url")
}

/** Antwort auf die Bestätigung einer Registrierung */
class JsonRegisterConfirmResponse(json:JObject) extends JsonResponse(json) {
  def authCode:Option[String] = getValue[String]("authorization_code")

  def xmppJid:Option[String] = getValue[String]("xmpp_jid")

  def userEmail:Option[String] = getValue[String]("user_email")
}

/** Job Informationen.
  *
  * @param json
  * JSON Daten mit einem Druckauftrag
  */
class JsonJobInfo(json:JObject) extends JsonResponse(json) {

  // ID des Druckauftrages
  def id:Option[String] = getValue[String]("id")
  // Eigentümer des Druckauftrages
  def ownerId:Option[String] = getValue[String]("ownerId")
  // Titel des Druckauftrages
  def title:Option[String] = getValue[String]("title")
  // Content type vom Druckauftrag
  def contentType:Option[String] = getValue[String]("contentType")
  //Status des Druckauftrags
  def status:Option[String] = getValue[String]("status")
  // Dokumenten-URL
  def fileUrl:Option[String] = getValue[String]("fileUrl")
  // URL für ein Ticket, das für den Zugriff benötigt wird.
  def ticketUrl:Option[String] = getValue[String]("ticketUrl")
}

/** Zugeordnete Daten für einen Drucker in Antworten */
class JsonPrinterInfo(json:JObject) extends JsonResponse(json) {

  def id:Option[String] = getValue[String]("id")

  def name:Option[String] = getValue[String]("name")

  def proxy:Option[String] = getValue[String]("proxy")

}

/** JSON Daten für einen Ticket.
  *
  * @param json
  * JSON Objekt mit den Informationen
  */
class JsonTicketInfo(json:JObject) extends JsonResponse(json) {

  /** Monochrom aktiv */
  def isGreyColorModel:Boolean = getValue[String]("ColorModel").getOrElse("Color") == "Grey"

  /** Getter für den DuplexMode */
  def duplexMode:DuplexMode = {
    // Without a Duplex entry the ticket is read as "None", which equals DuplexMode.Simplex.
    DuplexMode(getValue[String]("Duplex").getOrElse("None"))
  }
}

/** Zugeordneter Duplexmodus im Ticket.
  *
  * @param mode
  *   Kennzeichen für den Duplexmodus
  */
case class DuplexMode(mode:String) {

  /**
   * Case class equality compares the mode string, so a DuplexMode built from "DuplexTumble"
   * anywhere matches Tumble here; the returned codes are 1 simplex, 2 long edge (no tumble), 3
   * short edge (tumble).
   */
  def toEopMode:Int = this match {
    case DuplexMode.Simplex   => 1
    case DuplexMode.NoTumble  => 2
    case DuplexMode.Tumble    => 3
  }
}

object DuplexMode {
  val Simplex   = DuplexMode("None")
  val Tumble    = DuplexMode("DuplexTumble")
  val NoTumble  = DuplexMode("DuplexNoTumble")
}
