package com.peltevex.gcpconnector

import com.peltevex.gcpconnector.gcpapi.httpclient.PpdTemplate
import com.peltevex.gcpconnector.prefs.GcpPreferences
import com.peltevex.prefs.Preferences
import de.mabe.eop.commons.factory.DefaultEopSettingsFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** The rules that turn the EOP settings into the connector's PPD and GCP config. */
class EopDefaultsTest {
  private def load(attributes: (String, String)*): Unit = DefaultEopSettingsFactory.initFrom(
    DefaultEopSettingsFactory.newInstanceFromXml(
      <eopSettings>{attributes.map(a => <attribute key={a._1}>{a._2}</attribute>)}</eopSettings>))

  @Test def ppdPaperSizeFollowsDefaultPaperSize(): Unit = {
    load("defaultpapersize" -> "1")
    assertTrue(PpdTemplate.newPpdFromEopDefaults().contains("*DefaultPageSize: Letter\n"))
    load("defaultpapersize" -> "9")
    val a4 = PpdTemplate.newPpdFromEopDefaults()
    assertTrue(a4.contains("*DefaultPageSize: A4\n"))
    assertTrue(a4.contains("*DefaultPaperDimension: A4\n"))
    assertFalse(a4.contains("{{{PaperSize}}}"))
    load()
    assertTrue(PpdTemplate.newPpdFromEopDefaults().contains("*DefaultPageSize: A4\n"))
  }

  @Test def gcpConfigDecodesClientIdAndSecret(): Unit = {
    load("extsvc1prxid" -> "proxy-1", "extsvc1cid" -> "Y2xpZW50LWlk", "extsvc1cs" -> "c2VjcmV0",
      "ExtSvc1fallbackpolling" -> "5")
    val config = Preferences.get[GcpPreferences].newGcpConfig
    assertEquals("proxy-1", config.proxy)
    assertEquals("client-id", config.oauthClientId)
    assertEquals("secret", config.oauthClientSecret)
    assertEquals(5, config.fallbackPollingInterval)
    load("ExtSvc1fallbackpolling" -> "")
    assertEquals(0, Preferences.get[GcpPreferences].newGcpConfig.fallbackPollingInterval)
  }
}
