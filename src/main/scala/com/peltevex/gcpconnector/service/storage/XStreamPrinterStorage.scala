package com.peltevex.gcpconnector.service.storage

import java.io.{File, FileOutputStream}
import java.util

import com.peltevex.gcpconnector.facade.PrinterFacade
import com.peltevex.prefs.{DefaultPreferences, Preferences}
import com.thoughtworks.xstream.XStream

class XStreamPrinterStorage extends MemoryPrinterStorage {
  // left uninitialized: init() sets it from the superclass constructor
  private var file: File = _

  override protected def init() {
    // jettyHome must already end with a separator.
    file = new File(Preferences.get[DefaultPreferences].jettyHome + "gcp_storage.xml")
    super.init()
  }

  override protected def newPrinterList: util.List[PrinterFacade] = {
    load
  }

  override def add(p: PrinterFacade) {
    super.add(p)
    save()
  }

  override def delete(p: PrinterFacade) {
    super.delete(p)
    save()
  }

  override def deleteAll() {
    super.deleteAll()
    save()
  }

  override def update(p: PrinterFacade) {
    super.update(p)
    save()
  }

  private def load: util.List[PrinterFacade] = {
    // On first run this writes the still-empty list from the superclass field, so fromXML gets a
    // valid document.
    if (!file.exists) save() // Ensures that the file is existing otherwise XStream throws an exception
    new XStream().fromXML(file).asInstanceOf[util.ArrayList[PrinterFacade]]
  }

  private def save() {
    // The whole list is rewritten on every change, and the file is truncated first. This holds the
    // list's lock, so the list doesn't change and no other save writes meanwhile.
    this synchronized {
      val out = new FileOutputStream(file)
      try new XStream().toXML(printers, out) finally out.close()
    }
  }

}
