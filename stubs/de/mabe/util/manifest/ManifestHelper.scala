// Stand-in for the EOP print server's manifest helper, which no registry serves.
package de.mabe.util.manifest

class ManifestHelper(pkg: Package) {

  def getImplementationVersion: Option[String] = Option(pkg).flatMap(p => Option(p.getImplementationVersion))
}
