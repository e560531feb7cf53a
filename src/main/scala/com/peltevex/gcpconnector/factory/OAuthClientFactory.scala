/*
 * Singleton factory for IOAuthClient instances; all behaviour comes from AbstractFactory.
 */
package com.peltevex.gcpconnector.factory

import com.peltevex.gcpconnector.oauth2.IOAuthClient
import de.mabe.eop.commons.factory.AbstractFactory

object OAuthClientFactory extends AbstractFactory[IOAuthClient]
