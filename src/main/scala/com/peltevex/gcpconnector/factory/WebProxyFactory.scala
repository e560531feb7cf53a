/*
 * Singleton factory for WebProxy instances; all behaviour comes from AbstractFactory.
 */
package com.peltevex.gcpconnector.factory

import com.peltevex.gcpconnector.prefs.WebProxy
import de.mabe.eop.commons.factory.AbstractFactory

object WebProxyFactory extends AbstractFactory[WebProxy]
