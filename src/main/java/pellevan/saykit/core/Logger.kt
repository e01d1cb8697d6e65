/*
 * Sends each error message and its throwable to Android's error log, tagged SayKit.
 */
package pellevan.saykit.core

import android.util.Log

class Logger {
    fun log(message: String, throwable: Throwable?) {
        Log.e("SayKit", message, throwable)
    }
}
