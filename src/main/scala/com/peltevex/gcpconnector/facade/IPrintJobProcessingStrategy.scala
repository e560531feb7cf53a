/*
 * Defines a pair of calls that start and stop print job processing.
 */
package com.peltevex.gcpconnector.facade

trait IPrintJobProcessingStrategy {

  def startPrintJobProcessing();

  def stopPrintJobProcessing();
}
