/*
 * Wraps the JDK's random UUID generator and returns it as text.
 */
package com.peltevex.gcpconnector.util

object UUIdGenerator {

    def generate() = java.util.UUID.randomUUID.toString
}
