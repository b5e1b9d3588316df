/*
 * Turns a camera bitmap into JPEG bytes in three stages: an optional box-blur noise reduction, a
 * 3x3 sharpening pass and JPEG compression, each taking its strength or quality from the lighting
 * mode. processPipeline runs the stages in that order, and the stage functions are public so they
 * can also be called alone. Noise reduction and both sharpening variants read all pixels into an
 * IntArray and compute into a second array. Each then writes a new bitmap, mixing every computed
 * pixel with the original through blend. The pipeline recycles the input and every intermediate
 * bitmap, so callers get back only the encoded bytes.
 */
package com.tallevo.android.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream

/**
 * ImageProcessor - Pipeline de processamento de imagem com adaptação por lente.
 * 
 * Aplica redução de ruído, sharpening adaptativo e compressão JPEG com qualidade
 * dinâmica baseada nos modos de iluminação detectados por LightingDetector.
 */
object ImageProcessor {

    /**
     * Redução de ruído adaptativa baseada na força configurável.
     * Processamento em batch sobre o array de pixels.
     */
    fun applyNoiseReduction(bitmap: Bitmap, strength: Float): Bitmap {
        // The start time is taken before the early return but is logged only on the full path.
        val startTime = System.currentTimeMillis()
        // A zero or negative strength returns the same instance, not a copy, so a caller cannot
        // count on getting a separate bitmap to recycle.
        if (strength <= 0f) {
            MasterLogger.log(
                MasterLogger.Level.DEBUG,
                MasterLogger.Component.IMAGE_PROCESSOR,
                "apply_noise_reduction",
                "skipped",
                mapOf("reason" to "strength_zero")
            )
            return bitmap
        }

        val width = bitmap.width
        val height = bitmap.height
        // The output has the source's size and config, and the source pixels are only read.
        val output = Bitmap.createBitmap(width, height, bitmap.config)
        // The radius is twice the strength, truncated, then held to 1..3: 0.3 gives 0.6→0→1, 0.8
        // gives 1.6→1 and 1.5 gives 3. Every strength processPipeline passes therefore gives a 3x3
        // window.
        val kernelRadius = (strength * 2).toInt().coerceIn(1, 3)

        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.IMAGE_PROCESSOR,
            "apply_noise_reduction",
            "processing_batch_mode",
            mapOf("strength" to String.format("%.2f", strength), "radius" to kernelRadius, "size" to "${width}x$height")
        )

        // Carregar todos os pixels de uma vez
        val srcPixels = IntArray(width * height)
        // Pixels are row-major with stride width, so (x, y) sits at index y*width + x in both
        // arrays.
        bitmap.getPixels(srcPixels, 0, width, 0, 0, width, height)
        val destPixels = IntArray(width * height)

        // Processar em memória
        for (y in 0 until height) {
            for (x in 0 until width) {
                var sumR = 0
                var sumG = 0
                var sumB = 0
                var count = 0

                // Kernel de média
                for (ky in -kernelRadius..kernelRadius) {
                    for (kx in -kernelRadius..kernelRadius) {
                        // Neighbours outside the image are clamped to the nearest edge pixel, so
                        // edge values are counted more than once. The count is therefore always
                        // (2r+1)^2, for example 9 for radius 1, and never zero.
                        val nx = (x + kx).coerceIn(0, width - 1)
                        val ny = (y + ky).coerceIn(0, height - 1)
                        val pixel = srcPixels[ny * width + nx]
                        sumR += Color.red(pixel)
                        sumG += Color.green(pixel)
                        sumB += Color.blue(pixel)
                        count++
                    }
                }

                // Integer division truncates the mean, so a sum of 1000 over 9 samples gives 111.
                val avgR = sumR / count
                val avgG = sumG / count
                val avgB = sumB / count

                // Blend entre original e média baseado em strength
                val original = srcPixels[y * width + x]
                // With strength 0.6, an original of 100 and a mean of 150 give 100*0.4 + 150*0.6 =
                // 130.
                val finalR = blend(Color.red(original), avgR, strength)
                val finalG = blend(Color.green(original), avgG, strength)
                val finalB = blend(Color.blue(original), avgB, strength)

                // Color.rgb builds an opaque pixel, so any alpha in the source is dropped.
                destPixels[y * width + x] = Color.rgb(finalR, finalG, finalB)
            }
        }

        output.setPixels(destPixels, 0, width, 0, 0, width, height)

        val elapsed = System.currentTimeMillis() - startTime
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.IMAGE_PROCESSOR,
            "apply_noise_reduction",
            "complete",
            mapOf("elapsed_ms" to elapsed, "mode" to "batch_optimized")
        )

        // Returns a new bitmap and leaves recycling of both bitmaps to the caller.
        return output
    }

    /**
     * Sharpening adaptativo por zonas (desabilitável com strength <= 0).
     * Para a lente wide-angle, aplica sharpening progressivo do centro para a borda.
     */
    fun applyAdaptiveSharpening(bitmap: Bitmap, cameraId: String?, strength: Float): Bitmap {
        val startTime = System.currentTimeMillis()
        // As in noise reduction, a non-positive strength returns the input itself.
        if (strength <= 0f) {
            MasterLogger.log(
                MasterLogger.Level.DEBUG,
                MasterLogger.Component.IMAGE_PROCESSOR,
                "apply_adaptive_sharpening",
                "skipped",
                mapOf("reason" to "strength_zero")
            )
            return bitmap
        }

        // Only the exact string "3" selects zoned sharpening; null or any other id takes the
        // uniform path.
        val isWideAngle = cameraId == "3"  // Câmera "3" é tratada como wide-angle

        val result = if (isWideAngle) {
            applyZonedSharpening(bitmap, strength)
        } else {
            applyUniformSharpening(bitmap, strength)
        }

        // The elapsed time covers whichever variant ran, and cameraId.toString() logs a null id as
        // "null".
        val elapsed = System.currentTimeMillis() - startTime
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.IMAGE_PROCESSOR,
            "apply_adaptive_sharpening",
            "complete",
            mapOf("camera_id" to cameraId.toString(), "is_wide_angle" to isWideAngle, "elapsed_ms" to elapsed)
        )

        return result
    }

    /**
     * Sharpening por zonas para wide-angle.
     * Processamento em batch; a força cresce com a distância do centro.
     */
    private fun applyZonedSharpening(bitmap: Bitmap, strength: Float): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val output = Bitmap.createBitmap(width, height, bitmap.config)

        // Float division gives odd sizes a half-pixel centre, so width 1001 gives 500.5.
        val centerX = width / 2f
        val centerY = height / 2f
        // maxDistance is the half diagonal, from the centre to a corner; for 1000x800 it is
        // sqrt(500² + 400²) ≈ 640.3.
        val maxDistance = Math.sqrt((centerX * centerX + centerY * centerY).toDouble()).toFloat()

        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.IMAGE_PROCESSOR,
            "apply_zoned_sharpening",
            "processing_wide_angle_batch_mode",
            mapOf("max_distance" to maxDistance.toInt())
        )

        // Carregar pixels de uma vez
        val srcPixels = IntArray(width * height)
        bitmap.getPixels(srcPixels, 0, width, 0, 0, width, height)
        val destPixels = IntArray(width * height)

        // Kernel de sharpening 3x3
        val kernel = arrayOf(
            intArrayOf(0, -1, 0),
            intArrayOf(-1, 5, -1),
            intArrayOf(0, -1, 0)
        )

        // The loops skip the outermost rows and columns so the 3x3 window never leaves the array.
        // With a width or height under 3 they do nothing, and the border copy below fills the
        // whole image.
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                // Distância normalizada do centro (0 = centro, 1 = borda)
                val dx = x - centerX
                val dy = y - centerY
                val distance = Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
                // The coercion only guards the range, since no pixel lies farther from the centre
                // than a corner.
                val normalizedDist = (distance / maxDistance).coerceIn(0f, 1f)

                // For 1000x800, pixel (600, 400) is 100 away, which normalizes to 0.156 and gets
                // 0.6. The sub-0.15 centre band reaches about 96 pixels from the centre.
                val zoneMultiplier = when {
                    normalizedDist < 0.15f -> 0.3f      // Zona central muito baixa
                    normalizedDist < 0.5f -> 0.6f       // Zona de transição
                    else -> 1.0f                        // Zonas de borda
                }

                // With strength 0.5 this gives 0.15 near the centre, 0.3 in the transition band
                // and 0.5 at the edges.
                val adjustedStrength = strength * zoneMultiplier

                // Aplicar kernel de sharpening
                var sumR = 0
                var sumG = 0
                var sumB = 0

                // The kernel weights sum to 1, so flat regions stay unchanged and only differences
                // grow. A centre of 100 with four neighbours of 90 gives 500 - 360 = 140.
                for (ky in 0..2) {
                    for (kx in 0..2) {
                        // ky and kx run 0..2, and the -1 turns them into offsets of -1..+1 around
                        // (x, y).
                        val pixel = srcPixels[(y + ky - 1) * width + (x + kx - 1)]
                        val kernelValue = kernel[ky][kx]
                        sumR += Color.red(pixel) * kernelValue
                        sumG += Color.green(pixel) * kernelValue
                        sumB += Color.blue(pixel) * kernelValue
                    }
                }

                // Clamping happens before blending, so any overshoot past 0..255 is lost before
                // the mix with the original.
                sumR = sumR.coerceIn(0, 255)
                sumG = sumG.coerceIn(0, 255)
                sumB = sumB.coerceIn(0, 255)

                // Blend com original baseado em adjusted strength
                val original = srcPixels[y * width + x]
                val finalR = blend(Color.red(original), sumR, adjustedStrength)
                val finalG = blend(Color.green(original), sumG, adjustedStrength)
                val finalB = blend(Color.blue(original), sumB, adjustedStrength)

                destPixels[y * width + x] = Color.rgb(finalR, finalG, finalB)
            }
        }

        // Preencher bordas com valores originais
        for (x in 0 until width) {
            // The interior loops never write these indices, and a fresh IntArray holds zeros,
            // which would leave transparent black edges. The top and bottom rows are copied here
            // and the left and right columns below, so corners are written twice with the same
            // value.
            destPixels[x] = srcPixels[x]
            destPixels[(height - 1) * width + x] = srcPixels[(height - 1) * width + x]
        }
        for (y in 0 until height) {
            destPixels[y * width] = srcPixels[y * width]
            destPixels[y * width + (width - 1)] = srcPixels[y * width + (width - 1)]
        }

        output.setPixels(destPixels, 0, width, 0, 0, width, height)
        return output
    }

    /**
     * Sharpening uniforme.
     * Processamento em batch.
     */
    private fun applyUniformSharpening(bitmap: Bitmap, strength: Float): Bitmap {
        val width = bitmap.width
        val height = bitmap.height
        val output = Bitmap.createBitmap(width, height, bitmap.config)

        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.IMAGE_PROCESSOR,
            "apply_uniform_sharpening",
            "processing_batch_mode",
            mapOf("size" to "${width}x$height")
        )

        // Carregar pixels de uma vez
        val srcPixels = IntArray(width * height)
        bitmap.getPixels(srcPixels, 0, width, 0, 0, width, height)
        val destPixels = IntArray(width * height)

        val kernel = arrayOf(
            intArrayOf(0, -1, 0),
            intArrayOf(-1, 5, -1),
            intArrayOf(0, -1, 0)
        )

        // Uses the same kernel and border handling as applyZonedSharpening, but every interior
        // pixel blends at the full strength, so 0.6 takes 60% of the sharpened value everywhere.
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                var sumR = 0
                var sumG = 0
                var sumB = 0

                for (ky in 0..2) {
                    for (kx in 0..2) {
                        val pixel = srcPixels[(y + ky - 1) * width + (x + kx - 1)]
                        val kernelValue = kernel[ky][kx]
                        sumR += Color.red(pixel) * kernelValue
                        sumG += Color.green(pixel) * kernelValue
                        sumB += Color.blue(pixel) * kernelValue
                    }
                }

                sumR = sumR.coerceIn(0, 255)
                sumG = sumG.coerceIn(0, 255)
                sumB = sumB.coerceIn(0, 255)

                val original = srcPixels[y * width + x]
                val finalR = blend(Color.red(original), sumR, strength)
                val finalG = blend(Color.green(original), sumG, strength)
                val finalB = blend(Color.blue(original), sumB, strength)

                destPixels[y * width + x] = Color.rgb(finalR, finalG, finalB)
            }
        }

        // Preencher bordas
        for (x in 0 until width) {
            // Copies the same border as the zoned variant, for the same reason: these indices
            // would otherwise stay zero.
            destPixels[x] = srcPixels[x]
            destPixels[(height - 1) * width + x] = srcPixels[(height - 1) * width + x]
        }
        for (y in 0 until height) {
            destPixels[y * width] = srcPixels[y * width]
            destPixels[y * width + (width - 1)] = srcPixels[y * width + (width - 1)]
        }

        output.setPixels(destPixels, 0, width, 0, 0, width, height)
        return output
    }

    /**
     * Compressão JPEG com qualidade dinâmica baseada no LightingMode (configurável).
     */
    fun encodeToJpeg(bitmap: Bitmap, lightingMode: LightingDetector.LightingMode?, context: Context): ByteArray {
        val startTime = System.currentTimeMillis()
        // The when has no else, so it lists every LightingMode constant, and a new enum constant
        // will not compile until it is mapped here. Bright day, day and overcast use the day
        // quality, and the four dimmer modes use the night quality.
        val quality = when (lightingMode) {
            LightingDetector.LightingMode.BRIGHT_DAY,
            LightingDetector.LightingMode.DAY,
            LightingDetector.LightingMode.OVERCAST -> ConfigHelper.getJpegQualityDay(context)

            LightingDetector.LightingMode.DUSK,
            LightingDetector.LightingMode.LOW_LIGHT,
            LightingDetector.LightingMode.NIGHT,
            LightingDetector.LightingMode.EXTREME_LOW_LIGHT -> ConfigHelper.getJpegQualityNight(context)

            // An unknown mode is treated as daylight.
            null -> ConfigHelper.getJpegQualityDay(context) // Fallback para dia
        }

        val outputStream = ByteArrayOutputStream()
        // The quality from ConfigHelper goes to Bitmap.compress unchanged, and Android defines it
        // on 0..100.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
        val jpegBytes = outputStream.toByteArray()

        // byteCount is the in-memory size, so a 1000x800 ARGB_8888 bitmap of 4,000,000 bytes
        // encoded to 200,000 bytes logs a ratio of 20.00. This is float division, so an empty
        // output gives Infinity rather than an exception.
        val compressionRatio = bitmap.byteCount.toFloat() / jpegBytes.size
        val elapsed = System.currentTimeMillis() - startTime

        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.IMAGE_PROCESSOR,
            "encode_to_jpeg",
            "encoding_complete",
            mapOf(
                "quality" to quality,
                "lighting_mode" to (lightingMode?.toString() ?: "unknown"),
                "input_bytes" to bitmap.byteCount,
                "output_bytes" to jpegBytes.size,
                "compression_ratio" to String.format("%.2f", compressionRatio),
                "elapsed_ms" to elapsed
            )
        )

        return jpegBytes
    }

    /**
     * Pipeline unificado para processar bitmap completo.
     * Ordem: (0) Redução de ruído → (1) Sharpening → (2) JPEG encoding
     *
     * - Força de redução de ruído dinâmica baseada em LightingMode.
     * - Força de sharpening baseada em LightingMode.
     */
    fun processPipeline(bitmap: Bitmap, cameraId: String?, lightingMode: LightingDetector.LightingMode?, context: Context): ByteArray {
        val startTime = System.currentTimeMillis()
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.IMAGE_PROCESSOR,
            "process_pipeline",
            "pipeline_start",
            mapOf("camera_id" to cameraId.toString(), "lighting_mode" to (lightingMode?.toString() ?: "unknown"), "input_size" to "${bitmap.width}x${bitmap.height}")
        )

        // workingBitmap starts as the input, so when noise reduction is skipped the sharpening and
        // recycle steps below act on the input directly.
        var workingBitmap = bitmap

        // Redução de Ruído Dinâmica (baseada em LightingMode)
        val noiseStrength =
            when (lightingMode) {
                // Dimmer modes get stronger smoothing, and no value exceeds 1, so blend only moves
                // partway toward the mean.
                LightingDetector.LightingMode.BRIGHT_DAY -> 0.0f
                LightingDetector.LightingMode.DUSK -> 0.3f
                LightingDetector.LightingMode.DAY -> 0.0f
                LightingDetector.LightingMode.LOW_LIGHT -> 0.6f
                LightingDetector.LightingMode.NIGHT -> 0.6f
                LightingDetector.LightingMode.EXTREME_LOW_LIGHT -> 0.8f
                LightingDetector.LightingMode.OVERCAST -> 0.3f
                null -> 0.3f
            }

        // Only BRIGHT_DAY and DAY skip noise reduction. In both branches the input ends up
        // recycled, either here or below through workingBitmap.
        if (noiseStrength > 0f) {
            // bitmap and workingBitmap are the same object at this point, so either could be
            // passed.
            workingBitmap = applyNoiseReduction(bitmap, noiseStrength)
            // The input can be recycled now because a positive strength made applyNoiseReduction
            // return a new bitmap. Callers must not use the bitmap they passed in after this
            // method runs.
            bitmap.recycle()
        }

        // Sharpening Dinâmico
        // Regras baseadas em LightingMode:
        // BRIGHT_DAY: sharpen 0.5f, DAY: 0.6f, LOW_LIGHT: 0.5f, NIGHT: 0.4f, EXTREME_LOW_LIGHT: 0.3f
        // DUSK: 0.6f, OVERCAST: 0.7f, null: 0.6f
        val sharpenStrength =
            when (lightingMode) {
                // Every sharpening strength here is above zero, so applyAdaptiveSharpening returns
                // a new bitmap distinct from workingBitmap, which is what allows workingBitmap to
                // be recycled before encoding. A value of 0 would make the result the same object
                // as workingBitmap.
                LightingDetector.LightingMode.BRIGHT_DAY -> 0.5f
                LightingDetector.LightingMode.DAY -> 0.6f
                LightingDetector.LightingMode.LOW_LIGHT -> 0.5f
                LightingDetector.LightingMode.NIGHT -> 0.4f
                LightingDetector.LightingMode.EXTREME_LOW_LIGHT -> 0.3f
                LightingDetector.LightingMode.DUSK -> 0.6f
                LightingDetector.LightingMode.OVERCAST -> 0.7f
                null -> 0.6f
            }

        val sharpeningResult =
            applyAdaptiveSharpening(
                workingBitmap,
                cameraId,
                sharpenStrength,
            )
        // Recycles either the noise-reduced copy or, when noise reduction was skipped, the
        // caller's input.
        workingBitmap.recycle()

        // Encoding has to come before recycling sharpeningResult, because compress reads its
        // pixels.
        val jpegBytes = encodeToJpeg(sharpeningResult, lightingMode, context)
        sharpeningResult.recycle()

        val elapsed = System.currentTimeMillis() - startTime
        MasterLogger.log(
            MasterLogger.Level.INFO,
            MasterLogger.Component.IMAGE_PROCESSOR,
            "process_pipeline",
            "pipeline_complete",
            mapOf("total_elapsed_ms" to elapsed, "output_size_bytes" to jpegBytes.size, "noise_strength" to String.format("%.2f", noiseStrength), "sharpen_strength" to String.format("%.2f", sharpenStrength))
        )

        // Only the JPEG bytes leave the method, and no bitmap passed in or made here is left
        // usable.
        return jpegBytes
    }

    /**
     * Helper: Interpolação linear entre dois valores baseada em força [0.0, 1.0].
     */
    private fun blend(original: Int, processed: Int, strength: Float): Int {
        // The linear mix is truncated toward zero and clamped, so original 100 and processed 200
        // at strength 0.3 give 70 + 60 = 130. A strength above 1 extrapolates past the processed
        // value, and the clamp keeps the result in 0..255.
        return (original * (1f - strength) + processed * strength).toInt().coerceIn(0, 255)
    }
}
