/*
 * Singleton factory for PrinterService instances; all behaviour comes from AbstractFactory.
 */
package com.peltevex.gcpconnector.factory

import com.peltevex.gcpconnector.service.PrinterService
import de.mabe.eop.commons.factory.AbstractFactory

object PrinterServiceFactory extends AbstractFactory[PrinterService]
