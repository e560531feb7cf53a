/*
 * Holds the shared thread pool for parallel job downloads. It keeps three core threads, queues up
 * to 800 tasks and adds threads up to seven only once that queue is full.
 */
package com.peltevex.gcpconnector.concurrent

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit.SECONDS
import scala.concurrent.ExecutionContext

/**
  * Some execution context for parallel job downloading.
  */
object JobDownloadExecutionContext {

  /**
   * With all seven threads busy and 800 tasks queued, the default ThreadPoolExecutor policy
   * rejects further tasks with RejectedExecutionException.
   */
  implicit val executionCtx = ExecutionContext.fromExecutor(
    new ThreadPoolExecutor(
      3,
      7,
      60,
      SECONDS,
      new ArrayBlockingQueue[Runnable](800)
    ))
}
