/*
 * Logging helpers shared by the durability and tier classes, over slf4j. Messages are passed by
 * name, so a message is only built when its level is enabled.
 */
package kafka.utils

import org.slf4j.{Logger, LoggerFactory}

/**
 * Mixed into a class to log under `loggerName`, which defaults to the class name and may be
 * overridden, publicly or not, by the class.
 */
trait Logging {
  protected def loggerName: String = getClass.getName

  lazy val logger: Logger = LoggerFactory.getLogger(loggerName)

  def debug(msg: => String): Unit = if (logger.isDebugEnabled) logger.debug(msg)

  def info(msg: => String): Unit = if (logger.isInfoEnabled) logger.info(msg)

  def info(msg: => String, e: => Throwable): Unit = if (logger.isInfoEnabled) logger.info(msg, e)

  def warn(msg: => String): Unit = if (logger.isWarnEnabled) logger.warn(msg)

  def warn(msg: => String, e: => Throwable): Unit = if (logger.isWarnEnabled) logger.warn(msg, e)

  def error(msg: => String): Unit = if (logger.isErrorEnabled) logger.error(msg)

  def error(msg: => String, e: => Throwable): Unit = if (logger.isErrorEnabled) logger.error(msg, e)
}
