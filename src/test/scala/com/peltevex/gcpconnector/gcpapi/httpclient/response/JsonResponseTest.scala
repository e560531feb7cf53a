/*
 * Checks how the JSON response wrappers read fields from parsed lift-json objects, including the
 * values they give when a field is missing or empty.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient.response

import net.liftweb.json.{JObject, parse}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class JsonResponseTest {
  private def json(s: String) = parse(s).asInstanceOf[JObject]

  @Test def tokenDurationIsReadFromAStringAndDefaultsToZero(): Unit = {
    // token_duration arrives as a string and is parsed to a number; when it is absent the result
    // is Some(0), not None.
    assertEquals(Some(300), new JsonRegisterPrinterResponse(json("""{"token_duration":"300"}""")).tokenDuration)
    assertEquals(Some(0), new JsonRegisterPrinterResponse(json("{}")).tokenDuration)
  }

  @Test def printersAreNoneForAnEmptyList(): Unit = {
    // An empty printers array yields None rather than an empty list.
    assertEquals(None, new JsonListPrintersResponse(json("""{"printers":[]}""")).printers)
    assertEquals(List(Some("p1")),
      new JsonListPrintersResponse(json("""{"printers":[{"id":"p1"}]}""")).printers.get.map(_.id))
  }

  @Test def ticketGivesDuplexModeAndColour(): Unit = {
    val plain = new JsonTicketInfo(json("{}"))
    // With no Duplex key the EOP mode is 1, and with no ColorModel the job counts as colour;
    // DuplexTumble gives 3 and DuplexNoTumble 2.
    assertEquals(1, plain.duplexMode.toEopMode)
    assertFalse(plain.isGreyColorModel)
    val ticket = new JsonTicketInfo(json("""{"Duplex":"DuplexTumble","ColorModel":"Grey"}"""))
    assertEquals(3, ticket.duplexMode.toEopMode)
    assertTrue(ticket.isGreyColorModel)
    assertEquals(2, new JsonTicketInfo(json("""{"Duplex":"DuplexNoTumble"}""")).duplexMode.toEopMode)
  }

  @Test def statusCarriesTheMessageOfAFailureOnly(): Unit = {
    // toStatus copies the failure's message into msg, and an object without a success field counts
    // as a failure.
    val failed = JsonResponse.failureJson("no printer").toStatus
    assertFalse(failed.isSuccess)
    assertEquals("no printer", failed.msg)
    assertTrue(new JsonResponse(json("""{"success":true,"message":"fine"}""")).toStatus.isSuccess)
    assertFalse(new JsonResponse(json("{}")).toStatus.isSuccess)
  }
}
