/*
 * Builds the text of a PPD printer description for a generic PostScript printer from one fixed
 * template, with the default paper size filled in. newPpdForPaperSize puts a PaperSize name into
 * the template's placeholders. newPpdFromEopDefaults reads a paper-size code from the EOP default
 * settings, maps it to a PaperSize and passes it to newPpdForPaperSize. PaperSize holds the option
 * keyword that the template's page entries use.
 */
package com.peltevex.gcpconnector.gcpapi.httpclient

object PpdTemplate {
	private val log = org.slf4j.LoggerFactory.getLogger(PpdTemplate.getClass)

	/**
	 * The placeholder appears three times: in DefaultPageSize, DefaultImageableArea and
	 * DefaultPaperDimension. Page entries exist only for Letter, A4 and A3, so only those names
	 * match a listed option. stripMargin removes the indentation up to each '|'.
	 */
	private val PPD_TEMPLATE =
		"""*PPD-Adobe: "4.0"
			  |*FormatVersion: "4.3"
			  |*LanguageEncoding: ISOLatin1
			  |*LanguageVersion: English
			  |*FileVersion: "1.0"
			  |*PCFileName: "Generic.ppd"
			  |*Manufacturer: "PostScript Printer Manufacturer"
			  |*Product: "(Generic PostScript Printer)"
			  |*PSVersion: "(2000.0) 1"
			  |*ModelName: "Generic PostScript Printer"
			  |*ShortNickName: "Generic PostScript Printer"
			  |*NickName: "Generic PostScript Printer"
			  |*LanguageLevel: "2"
			  |
			  |*OpenUI *PageSize: PickOne
			  |*OrderDependency: 30 AnySetup *PageSize
			  |*DefaultPageSize: {{{PaperSize}}}
			  |*PageSize Letter/US Letter: "2 dict dup /PageSize [612 792] put dup /ImagingBBox null put setpagedevice"
			  |*PageSize A4: "2 dict dup /PageSize [595 842] put dup /ImagingBBox null put setpagedevice"
			  |*PageSize A3: "2 dict dup /PageSize [842 1191] put dup /ImagingBBox null put setpagedevice"
			  |*CloseUI: *PageSize
			  |
			  |*OpenUI *Duplex/Duplex:  PickOne
			  |*OrderDependency: 50 AnySetup *Duplex
			  |*DefaultDuplex: None
			  |*Duplex None/Off (1-Sided): "
			  |    <</Duplex false>> setpagedevice"
			  |*End
			  |*Duplex DuplexNoTumble/Flip on Long Edge (Standard): "
			  |    <</Duplex true /Tumble false>> setpagedevice"
			  |*End
			  |*Duplex DuplexTumble/Flip on Short Edge: "
			  |    <</Duplex true /Tumble true>> setpagedevice"
			  |*End
			  |*?Duplex: "
			  |   save
			  |      currentpagedevice /Duplex known
			  |      false ne
			  |      {  currentpagedevice /Duplex get
			  |        { currentpagedevice /Tumble get
			  |            {(DuplexTumble)}{(DuplexNoTumble)}ifelse
			  |         } { (None)}    ifelse
			  |     }{(None)}  ifelse = flush
			  |   restore
			  |"
			  |*End
			  |*CloseUI: *Duplex
			  |
			  |*OpenUI *ColorModel/Output Mode: PickOne
			  |*OrderDependency: 10 AnySetup *ColorModel
			  |*DefaultColorModel: Color
			  |*ColorModel Color/Color: "<</Color true>>setpagedevice"
			  |*ColorModel Grey/Greyscale: "<</Greyscale true>>setpagedevice"
			  |*CloseUI: *ColorModel
			  |
			  |*DefaultImageableArea: {{{PaperSize}}}
			  |*ImageableArea Letter/US Letter: "16.6 18.6 595.4 773.4"
			  |*ImageableArea A4: "16.84 16.84 578.16 825.16"
			  |*ImageableArea A3: "12.00 12.00 830.00 1179.00"
			  |
			  |*DefaultPaperDimension: {{{PaperSize}}}
			  |*PaperDimension Letter/US Letter: "612 792"
			  |*PaperDimension A4: "595 842"
			  |*PaperDimension A3: "842.00 1191.00"
			  |
			  |*DefaultFont: Courier
			  |*Font Courier: Standard "(001.000)" Standard ROM
			  |*Font Courier-Bold: Standard "(001.000)" Standard ROM
			  |*Font Courier-BoldOblique: Standard "(001.000)" Standard ROM
			  |*Font Courier-Oblique: Standard "(001.000)" Standard ROM
			  |*Font Helvetica: Standard "(001.001)" Standard ROM
			  |*Font Helvetica-Bold: Standard "(001.001)" Standard ROM
			  |*Font Helvetica-BoldOblique: Standard "(001.000)" Standard ROM
			  |*Font Helvetica-Oblique: Standard "(001.000)" Standard ROM
			  |*Font Symbol: Special "(001.001)" Special ROM
			  |*Font Times-Bold: Standard "(001.001)" Standard ROM
			  |*Font Times-BoldItalic: Standard "(001.001)" Standard ROM
			  |*Font Times-Italic: Standard "(001.001)" Standard ROM
			  |*Font Times-Roman: Standard "(001.000)" Standard ROM
			  |    """.stripMargin

	/**
	 * Every placeholder is replaced, so A4 gives "*DefaultPageSize: A4" and the same value on the
	 * other two default lines. replaceAll treats the size string as a regex replacement, so a '$'
	 * or '\' in it would be read as a group reference or escape, not taken literally.
	 */
	def newPpdForPaperSize(size: PaperSize): String = PPD_TEMPLATE.replaceAll("\\{\\{\\{PaperSize\\}\\}\\}", size.size)

	/**
	 * A missing "defaultpapersize" attribute falls back to "9", so A4 is the result when nothing
	 * is configured. Only Letter and A4 can be chosen here; A3 is never chosen.
	 */
	def newPpdFromEopDefaults(): String = {
		log.debug("Taking ppd papersize from eop settings...")
		// letter = 1 // a4 = 9
		val paperSize = de.mabe.eop.commons.factory.DefaultEopSettingsFactory.get().attributeForKey("defaultpapersize").getOrElse("9")
		paperSize match {
			case "1" =>
				log.debug("Have letter.")
				newPpdForPaperSize(PaperSize.LETTER)
			case "9" =>
				log.debug("Have A4.")
				newPpdForPaperSize(PaperSize.A4)
			// Any other code, such as "5", is logged and treated as A4, so this method never fails
			// on an unexpected setting.
			case _ =>
				log.debug("Unknown size, taking A4")
				newPpdForPaperSize(PaperSize.A4)
		}
	}

}

/**
 * size is the PPD option keyword put into the template, so it must match one of its entry names.
 */
case class PaperSize(size: String)

object PaperSize {
	val LETTER = PaperSize("Letter")
	val A4 = PaperSize("A4")
	val A3 = PaperSize("A3")
}
