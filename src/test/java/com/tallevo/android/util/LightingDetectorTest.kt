package com.tallevo.android.util

import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LightingDetectorTest {

  /** Rule: the light reading waits for the sensor's first event, which comes a moment after registering. */
  @Test
  fun detectionOnTheMainThreadTakesTheSensorsFirstReading() {
    val context = RuntimeEnvironment.getApplication()
    val sensors = shadowOf(context.getSystemService(SensorManager::class.java))
    val light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT).also { sensors.addSensor(it) }
    LightingDetector.clearCache()
    val sensorSide = Thread {
      val deadline = System.currentTimeMillis() + 2_000
      while (sensors.listeners.isEmpty() && System.currentTimeMillis() < deadline) Thread.yield()
      Thread.sleep(20)
      sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, floatArrayOf(3000f)).build())
    }.apply { start() }
    val result = LightingDetector.detectAutomatic(context)
    sensorSide.join()
    assertEquals(LightingDetector.LightingMode.DAY, result.mode)
    assertEquals(3000f, result.luxLevel)
  }
}
