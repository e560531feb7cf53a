// Stand-in for the EOP print server's client factory, which no registry serves.
package de.mabe.eop.client.factory

import java.io.File
import java.net.URI

import de.mabe.eop.client.EopClient
import de.mabe.eop.commons.factory.AbstractFactory

object EopClientFactory extends AbstractFactory[EopClient] {

  /**
   * @param uri a file: URI naming the folder the stand-in client keeps its data in
   */
  def create(uri: URI): EopClient = new EopClient(new File(uri.getSchemeSpecificPart))
}
