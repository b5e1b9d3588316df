package com.tallevo.android.util

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * LightingDetector - Sistema de detección automática de condiciones de iluminación
 * 
 * Utiliza el sensor de luz (lightSensor) para medir la iluminación ambiental en Lux
 * y determinar automáticamente los parámetros óptimos de cámara.
 * 
 * Escalas de Lux:
 * - < 1 Lux     → EXTREME_LOW_LIGHT (noche muy oscura)
 * - 1-10 Lux    → NIGHT (noche controlada)
 * - 10-50 Lux   → LOW_LIGHT (iluminación baja)
 * - 50-200 Lux  → DUSK (atardecer/nublado oscuro)
 * - 200-1000 Lux → OVERCAST (nublado)
 * - 1000-5000 Lux → DAY (día soleado normal)
 * - > 5000 Lux  → BRIGHT_DAY (día muy soleado)
 */
object LightingDetector {
    
    private const val SENSOR_WAIT_MS = 500L
    
    /**
     * These fields are shared by every caller in the process. They are set together on the sensor
     * path and reset together in clearCache().
     */
    private var cachedMode: LightingMode? = null
    private var cachedLux: Float? = null
    private var lastUpdate: Long = 0L
    
    /**
     * Modos de iluminación detectados
     */
    enum class LightingMode {
        BRIGHT_DAY,      // > 5000 Lux - Día muy soleado
        DAY,             // 1000-5000 Lux - Día normal
        OVERCAST,        // 200-1000 Lux - Nublado
        DUSK,            // 50-200 Lux - Atardecer/crepúsculo
        LOW_LIGHT,       // 10-50 Lux - Iluminación baja
        NIGHT,           // 1-10 Lux - Noche controlada
        EXTREME_LOW_LIGHT // < 1 Lux - Noche muy oscura
    }
    
    /**
     * Perfil de cámara optimizado para cada condición de luz
     */
    data class CameraProfile(
        val isoMax: Int,           // ISO máximo permitido
        val isoMin: Int,           // ISO mínimo
        val shutterMaxMs: Long,    // Velocidad obturador máxima (ms)
        val focusMode: String,     // Modo de enfoque, p. ej. "infinity"
        val noiseReduction: String, // "off", "fast", "high_quality"
        val edgeMode: String       // "off", "fast", "high_quality"
    )
    
    /**
     * Resultado de la detección
     */
    data class DetectionResult(
        val mode: LightingMode,
        val luxLevel: Float,
        val profile: CameraProfile,
        val method: String         // "light_sensor", "cache" o "fallback_no_sensor"
    )
    
    /**
     * Detección automática de iluminación - OPTIMIZADA CON CACHÉ
     * 
     * Usa valor cacheado si existe y no ha expirado (duración configurable).
     * Solo lee el sensor si el caché expiró o no existe.
     * 
     * Si no hay sensor de luz disponible, usa fallback con modo LOW_LIGHT.
     * 
     * @param context Contexto para acceder al SensorManager
     * @return DetectionResult con el modo y perfil detectado
     */
    fun detectAutomatic(context: Context): DetectionResult {
        /**
         * The duration is read on every call, so a changed setting also applies to the age of an
         * entry that is already cached.
         */
        val cacheDuration = com.tallevo.android.util.ConfigHelper.getLightingCacheDurationMs(context)
        val now = System.currentTimeMillis()
        
        // ═══════════════════════════════════════════════════════════════════
        // CACHE CHECK: Usar valor cacheado si aún es válido
        // ═══════════════════════════════════════════════════════════════════
        if (cachedMode != null && (now - lastUpdate) < cacheDuration) {
            // The !! is needed because cachedMode is a mutable property, so Kotlin will not
            // smart-cast it after the null check.
            val profile = getLightingProfile(cachedMode!!)
            MasterLogger.log(
                MasterLogger.Level.DEBUG,
                MasterLogger.Component.CAMERA_SERVICE,
                "lighting_detection",
                "cache_hit",
                mapOf(
                    "mode" to cachedMode.toString(),
                    "lux" to "%.1f".format(cachedLux ?: 0f),
                    "age_ms" to (now - lastUpdate).toString()
                )
            )
            // cachedLux is always set alongside cachedMode and cleared with it, so a cache hit
            // reports the stored lux rather than the 0 default. The profile is rebuilt from the
            // mode alone.
            return DetectionResult(
                mode = cachedMode!!,
                luxLevel = cachedLux ?: 0f,
                profile = profile,
                method = "cache"
            )
        }
        
        // ═══════════════════════════════════════════════════════════════════
        // CACHE EXPIRED: Leer sensor nuevamente
        // ═══════════════════════════════════════════════════════════════════
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT)
        
        /**
         * This result is not cached, so every call without a sensor queries the SensorManager
         * again.
         */
        if (lightSensor == null) {
            // ═══════════════════════════════════════════════════════════════
            // FALLBACK: No hay sensor de luz - usar LOW_LIGHT
            // ══════════════════════════════════════════════════════════════
            MasterLogger.log(
                MasterLogger.Level.WARN,
                MasterLogger.Component.CAMERA_SERVICE,
                "lighting_detection",
                "no_sensor_fallback",
                mapOf("fallback_mode" to "LOW_LIGHT")
            )
            
            // Fallback: LOW_LIGHT (sin caché)
            val fallbackMode = LightingMode.LOW_LIGHT
            val fallbackProfile = getLightingProfile(fallbackMode)
            
            // The 50 lux reported here does not match the mode: mapping 50 lux through the
            // thresholds would give DUSK.
            return DetectionResult(
                mode = fallbackMode,
                luxLevel = 50f, // Asumir estimado
                profile = fallbackProfile,
                method = "fallback_no_sensor"
            )
        }
        
        // ═══════════════════════════════════════════════════════════════════
        // LEER SENSOR DE LUZ EN LUX
        // ══════════════════════════════════════════════════════════════
        // Lux = Iluminación ambiental en lúmenes/metro²
        // Rango típico: 0.1 Lux (noche) - 100000 Lux (sol directo)
        // IMPORTANTE: Si no detecta nada válido, se asumen 50 Lux
        val currentLux = readCurrentLuxSync(sensorManager, lightSensor)
        
        /**
         * A missing reading becomes 50 lux, which the thresholds below map to DUSK. The no-sensor
         * path instead reports LOW_LIGHT with the same 50 lux.
         */
        val luxLevel = currentLux ?: 50f
        
        // ═══════════════════════════════════════════════════════════════════
        // MAPEAR LUX A MODO DE ILUMINACIÓN
        // ══════════════════════════════════════════════════════════════
        
        val mode = when {
            // Bounds are checked from highest to lowest and each lower bound is inclusive, so
            // reordering the branches would let a broad test swallow brighter modes. For example,
            // 200 lux gives OVERCAST and 199.9 gives DUSK. NaN and negative values fail every
            // comparison and end as EXTREME_LOW_LIGHT.
            luxLevel >= 5000f -> LightingMode.BRIGHT_DAY
            luxLevel >= 1000f -> LightingMode.DAY
            luxLevel >= 200f -> LightingMode.OVERCAST
            luxLevel >= 50f -> LightingMode.DUSK
            luxLevel >= 10f -> LightingMode.LOW_LIGHT
            luxLevel >= 1f -> LightingMode.NIGHT
            else -> LightingMode.EXTREME_LOW_LIGHT
        }
        
        // Guardar en caché
        cachedMode = mode
        cachedLux = luxLevel
        lastUpdate = now
        
        // Obtener perfil optimizado
        val profile = getLightingProfile(mode)
        
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.CAMERA_SERVICE,
            "lighting_detection",
            "detection_complete",
            mapOf(
                "lux_level" to "%.1f".format(luxLevel),
                "mode" to mode.toString(),
                "iso_max" to profile.isoMax.toString(),
                "shutter_max_ms" to profile.shutterMaxMs.toString(),
                "method" to "light_sensor"
            )
        )
        
        return DetectionResult(
            mode = mode,
            luxLevel = luxLevel,
            profile = profile,
            method = "light_sensor"
        )
    }
    
    /**
     * Lee el valor actual del sensor de luz de forma SÍNCRONA,
     * esperando el primer evento como máximo [SENSOR_WAIT_MS].
     * 
     * @return Lux actual o null si no hay lectura
     */
    private fun readCurrentLuxSync(sensorManager: SensorManager, lightSensor: Sensor): Float? {
        var result: Float? = null
        val firstEvent = CountDownLatch(1)
        
        // For TYPE_LIGHT, values[0] is the ambient light in lux. Each event overwrites result, so
        // the last one before unregistering wins.
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent?) {
                result = event?.values?.get(0)
                firstEvent.countDown()
            }
            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // Events arrive on a thread of their own, so a caller on the main thread does not block them.
        val sensorThread = HandlerThread("lux").apply { start() }
        
        try {
            // Lectura rápida: registrar, esperar el primer evento, desregistrar
            sensorManager.registerListener(listener, lightSensor, SensorManager.SENSOR_DELAY_FASTEST, Handler(sensorThread.looper))
            // This blocks the calling thread until the first event, at most SENSOR_WAIT_MS. If none
            // arrives, result stays null and the caller substitutes 50 lux.
            firstEvent.await(SENSOR_WAIT_MS, TimeUnit.MILLISECONDS)
            sensorManager.unregisterListener(listener)
        } catch (e: Exception) {
            // Any exception, including InterruptedException from the wait, is logged and not
            // rethrown. The method then returns whatever value had arrived, possibly null.
            MasterLogger.log(
                MasterLogger.Level.ERROR,
                MasterLogger.Component.CAMERA_SERVICE,
                "lighting_detection",
                "sensor_read_error",
                mapOf("error" to (e.message ?: "unknown"))
            )
        }
        sensorThread.quitSafely()
        
        return result
    }
    
    /**
     * Obtiene el perfil de cámara optimizado para un modo de iluminación
     * 
     * Estos perfiles están ajustados para maximizar la calidad de imagen
     * en cada condición de luz, sin eliminar resolución.
     * 
     * @param mode Modo de iluminación detectado
     * @return CameraProfile con parámetros optimizados
     */
    fun getLightingProfile(mode: LightingMode): CameraProfile {
        // shutterMaxMs rises steadily with darkness, from 500 to 10000. isoMax does not: it peaks
        // at 1600 for DUSK and falls back to 400 for EXTREME_LOW_LIGHT, leaving the longer shutter
        // to gather light. Only isoMin varies between 100 and 200.
        return when (mode) {
            // ════════════════════════════════════════════════════════════════
            // CONDICIONES DIURNAS (> 200 Lux)
            // ISO bajos para máxima calidad, obturador rápido
            // ═══════════════════════════════════════════════════════════════
            
            LightingMode.BRIGHT_DAY -> CameraProfile(
                isoMax = 400,           // ISO muy bajo = máxima calidad
                isoMin = 100,
                shutterMaxMs = 500L,    // Obturador rápido (día soleado tiene mucha luz)
                focusMode = "infinity", // Infinito = enfoque lejano
                noiseReduction = "off", // Sin NR = máxima nitidez
                edgeMode = "fast"       // Edge rápido para nitidez
            )
            
            LightingMode.DAY -> CameraProfile(
                isoMax = 800,
                isoMin = 100,
                shutterMaxMs = 1000L,
                focusMode = "infinity",
                noiseReduction = "fast",  // NR mínimo para limpiar ruido leve
                edgeMode = "high_quality"
            )
            
            LightingMode.OVERCAST -> CameraProfile(
                isoMax = 1200,          // ISO ligeramente más alto
                isoMin = 100,
                shutterMaxMs = 2000L,
                focusMode = "infinity",
                noiseReduction = "fast",
                edgeMode = "high_quality"
            )
            
            // ════════════════════════════════════════════════════════════════
            // CONDICIONES CREPUSCULARES (50-200 Lux)
            // ISO medio, balance entre exposición y ruido
            // ═══════════════════════════════════════════════════════════════
            
            LightingMode.DUSK -> CameraProfile(
                isoMax = 1600,
                isoMin = 200,
                shutterMaxMs = 4000L,   // Obturador más lento (más tiempo para captar)
                focusMode = "infinity",
                noiseReduction = "high_quality",
                edgeMode = "high_quality"
            )
            
            // ════════════════════════════════════════════════════════════════
            // CONDICIONES NOCTURNAS (< 50 Lux)
            // Obturador lento, máxima reducción de ruido
            // ═══════════════════════════════════════════════════════════════
            
            LightingMode.LOW_LIGHT -> CameraProfile(
                isoMax = 1200,          // ISO generoso para captar luz
                isoMin = 200,
                shutterMaxMs = 6000L,   // Obturador lento (6 segundos máx)
                focusMode = "infinity",
                noiseReduction = "high_quality", // NR máxima
                edgeMode = "high_quality"
            )
            
            LightingMode.NIGHT -> CameraProfile(
                isoMax = 800,
                isoMin = 200,
                shutterMaxMs = 8000L,   // Obturador muy lento
                focusMode = "infinity",
                noiseReduction = "high_quality",
                edgeMode = "high_quality"
            )
            
            LightingMode.EXTREME_LOW_LIGHT -> CameraProfile(
                isoMax = 400,           // ISO contenido para evitar ruido extremo
                isoMin = 100,
                shutterMaxMs = 10000L,  // Obturador extremadamente lento (10 seg máx)
                focusMode = "infinity",
                noiseReduction = "high_quality",
                edgeMode = "high_quality"
            )
        }
    }
    
    /**
     * Limpia el caché de detección (forzar redetección la próxima vez)
     */
    fun clearCache() {
        // Clearing cachedMode alone would be enough to fail the cache check. Resetting lastUpdate
        // as well keeps the age from a stale timestamp out of any later comparison.
        cachedMode = null
        cachedLux = null
        lastUpdate = 0L
    }
}
