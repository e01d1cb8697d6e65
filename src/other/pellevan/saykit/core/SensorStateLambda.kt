/*
 * Registers the holder's listener with its SensorManager on true, and unregisters it on false.
 */
package pellevan.saykit.core

import android.hardware.SensorManager

class SensorStateLambda(
    private val sensorHolder: SensorHolder,
) : suspend (Boolean) -> Unit {
    override suspend fun invoke(enabled: Boolean) {
        if (enabled) {
            // If no SensorManager is available, enabling does nothing.
            sensorHolder.sensorManager.value?.let { manager: SensorManager ->
                sensorHolder.listener.value.register(manager)
            }
        } else {
            sensorHolder.listener.value.unregister()
        }
    }
}
