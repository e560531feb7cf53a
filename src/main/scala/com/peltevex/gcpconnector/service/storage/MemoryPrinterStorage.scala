/*
 * Keeps printer facades in a Java list guarded by the instance's own lock, so reads and writes
 * never overlap. The constructor calls init(), which replaces the list with whatever
 * newPrinterList returns, so subclasses can preload printers.
 */
package com.peltevex.gcpconnector.service.storage

import java.util

import com.peltevex.gcpconnector.facade.PrinterFacade
import com.peltevex.gcpconnector.service.IPrinterService

import scala.collection.JavaConversions._

class MemoryPrinterStorage extends IPrinterService {
  /**
   * This is assigned before init() runs, so a subclass newPrinterList can already read printers.
   */
  private var _printers: util.List[PrinterFacade] = new util.ArrayList[PrinterFacade]()

  init()

  protected def init() {
    _printers = newPrinterList
  }

  protected def newPrinterList: util.List[PrinterFacade] = new util.ArrayList[PrinterFacade]()

  protected def printers = _printers

  def add(p: PrinterFacade) {
    this synchronized {
      _printers add p
    }
  }

  def delete(p: PrinterFacade) {
    this synchronized {
      // Matching uses PrinterFacade equality through remove(Object), not the id.
      _printers remove p
    }
  }

  def deleteAll() {
    this synchronized {
      _printers clear()
    }
  }

  /**
   * Removing, then adding, moves the printer to the end, and adds it even if no equal printer was
   * stored.
   */
  def update(p: PrinterFacade) {
    this synchronized {
      _printers remove p
      _printers add p
    }
  }

  def findById(id : String):Option[PrinterFacade] = this synchronized { _printers.find((x: PrinterFacade) => id==x.id) }
  /**
   * The result is a separate Scala list, so callers can iterate it without holding the lock.
   */
  def findAll:List[PrinterFacade] = this synchronized { _printers.toList }

}
