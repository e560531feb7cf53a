// Stand-in for the EOP print server's JSON helper, which no registry serves.
package de.mabe.eop.commons.json

import net.liftweb.json._

import scala.reflect.ClassTag

class JsonAccess(js: JObject) {

  /**
   * @return the value of key if it is of type T (Boolean, String or JArray), None when absent or null
   */
  def getValue[T](key: String)(implicit tag: ClassTag[T]): Option[T] = (js \ key) match {
    case JNothing | JNull => None
    case array: JArray => tag.unapply(array)
    case value => tag.unapply(value.values)
  }

  override def toString: String = compactRender(js)
}
