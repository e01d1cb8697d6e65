/*
 * Gives one shared Logger, created on the first read of loggerLazy.value.
 */
package pellevan.saykit.core

object ServiceLocator {
    val loggerLazy: Lazy<Logger> = lazy { Logger() }
}
