/*
 * Declares an empty interface with no members.
 */
package pellevan.saykit.core

interface SupportPageHost
