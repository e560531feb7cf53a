/*
 * Singleton factory for IGcpClient instances; all behaviour comes from AbstractFactory.
 */
package com.peltevex.gcpconnector.factory

import com.peltevex.gcpconnector.gcpapi.httpclient.IGcpClient
import de.mabe.eop.commons.factory.AbstractFactory

object GcpClientFactory extends AbstractFactory[IGcpClient]
