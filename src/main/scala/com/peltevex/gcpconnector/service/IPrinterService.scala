/*
 * Contract for storing printer facades: add, remove, replace, and look them up by id or all.
 */
package com.peltevex.gcpconnector.service

import com.peltevex.gcpconnector.facade.PrinterFacade

trait IPrinterService {
  def add(p: PrinterFacade)
  def delete(p: PrinterFacade)
  def deleteAll()
  def update(p: PrinterFacade)
  def findById(id : String):Option[PrinterFacade]
  def findAll:List[PrinterFacade]
}
