package com.tallevo.android.smart

/**
 * Coarse categories of the COCO classes the camera cares about.
 */
enum class ObjectKind(val label: String) {
    PERSON("Person"),
    VEHICLE("Vehicle"),
    ANIMAL("Animal");

    companion object {
        /**
         * The kind behind a COCO class id, null for any other class.
         */
        fun of(cocoClass: Int): ObjectKind? = when (cocoClass) {
            0 -> PERSON
            // Bicycle counts as a vehicle here but is not in PlateBlur.CLASSES, so it gets no
            // plate band.
            1, 2, 3, 5, 7 -> VEHICLE // bicycle, car, motorcycle, bus, truck
            14, 15, 16, 17, 18, 19 -> ANIMAL // bird, cat, dog, horse, sheep, cow
            else -> null
        }

        /**
         * The COCO name of a class id, "class N" for ids not listed.
         */
        fun name(cocoClass: Int): String = NAMES[cocoClass] ?: "class $cocoClass"

        // COCO names of the classes mapped by of()
        private val NAMES = mapOf(
            0 to "person", 1 to "bicycle", 2 to "car", 3 to "motorcycle", 5 to "bus",
            7 to "truck", 14 to "bird", 15 to "cat", 16 to "dog", 17 to "horse",
            18 to "sheep", 19 to "cow"
        )
    }
}
