/*
 * Factory for IXmppClient: returns the stored instance once initialized, otherwise reflectively
 * creates a new one from clazz.
 */
package com.peltevex.gcpconnector.factory

import com.peltevex.gcpconnector.xmpp.IXmppClient
import de.mabe.eop.commons.factory.AbstractFactory

object XmppClientFactory extends AbstractFactory[IXmppClient] {
  override def newInstance(): IXmppClient = {
    if (this.isInitialized) this.get
    else clazz.newInstance
  }
}
