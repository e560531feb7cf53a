/*
 * Caches one instance per requested class, created on first request with its no-argument
 * constructor while holding the object's lock.
 */
package com.peltevex.prefs

import scala.collection.mutable
import scala.reflect.ClassTag

/**
 * Hands out one instance per preferences class.
 */
object Preferences {
  private val instances = mutable.Map[Class[_], AnyRef]()

  def get[T <: AnyRef](implicit tag: ClassTag[T]): T = synchronized {
    instances.getOrElseUpdate(tag.runtimeClass, tag.runtimeClass.newInstance.asInstanceOf[AnyRef]).asInstanceOf[T]
  }
}
