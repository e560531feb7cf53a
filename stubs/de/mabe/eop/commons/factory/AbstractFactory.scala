// Stand-in for the EOP print server's library class of the same name, which no registry serves:
// a holder of one shared instance, or of the class to build new ones from.
package de.mabe.eop.commons.factory

abstract class AbstractFactory[T] {
  @volatile private var instance: Option[T] = None
  @volatile protected var clazz: Class[_ <: T] = _

  def initFrom(instance: T): Unit = this.instance = Option(instance)

  def initFromClass(clazz: Class[_ <: T]): Unit = this.clazz = clazz

  def isInitialized(): Boolean = instance.isDefined

  def get(): T = instance.getOrElse(throw new IllegalStateException(getClass.getName + " is not initialized"))

  def newInstance(): T = clazz.newInstance
}
