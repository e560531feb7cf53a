/*
 * Singleton factory for the shared GcpConfig; all behaviour comes from AbstractFactory.
 */
package com.peltevex.gcpconnector.factory

import com.peltevex.gcpconnector.gcpapi.httpclient.GcpConfig
import de.mabe.eop.commons.factory.AbstractFactory

object GcpConfigFactory extends AbstractFactory[GcpConfig]
