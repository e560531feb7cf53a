/*
 * Holds an unbounded-wait thread pool for blocking XMPP listening loops. It is built from a cached
 * pool, whose hand-off queue holds no tasks, so each submission needs an idle or new thread, up to
 * 800.
 */
package com.peltevex.gcpconnector.concurrent

import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import scala.concurrent.ExecutionContext

/**
  * Some execution context for parallel waiting on job notifications.
  */
object XmppWaitExecutionContext {

  val executor: ThreadPoolExecutor = Executors.newCachedThreadPool().asInstanceOf[ThreadPoolExecutor]
  // Three core threads stay alive past the 60-second idle timeout. Core is set before the maximum
  // is lowered, so core never exceeds max.
  executor.setCorePoolSize(3)
  executor.setMaximumPoolSize(800)
  implicit val executionCtx = ExecutionContext.fromExecutor(executor)
}
