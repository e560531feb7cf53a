/*
 * Forwards each printer operation unchanged to the storage passed in, which implements the same
 * contract, so the backing store can be swapped without changing callers; it adds no checks or
 * locking.
 */
package com.peltevex.gcpconnector.service

import com.peltevex.gcpconnector.facade.PrinterFacade

class PrinterService(storage: IPrinterService) extends IPrinterService {
  override def add(p: PrinterFacade): Unit = storage.add(p)

  override def delete(p: PrinterFacade): Unit = storage.delete(p)

  override def deleteAll(): Unit = storage.deleteAll()

  override def update(p: PrinterFacade): Unit = storage.update(p)

  override def findById(id: String): Option[PrinterFacade] = storage.findById(id)

  override def findAll: List[PrinterFacade] = storage findAll

}
