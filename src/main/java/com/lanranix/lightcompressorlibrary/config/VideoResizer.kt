package com.lanranix.lightcompressorlibrary.config

import kotlin.math.max
import kotlin.math.min

/**
 * Gives the output width and height for a video of the given width and height.
 */
fun interface VideoResizer {
    fun resize(width: Double, height: Double): Pair<Double, Double>

    companion object {
        private const val AUTO_MAX_SIDE = 1280.0

        /**
         * With stretch, exactly width x height. Without it, the input scaled to fit inside that
         * box, keeping its aspect ratio.
         */
        fun matchSize(width: Double, height: Double, stretch: Boolean) = VideoResizer { w, h ->
            if (stretch) width to height else min(width / w, height / h).let { w * it to h * it }
        }

        /**
         * Brings a longer side over 1280 down to 1280, keeping the aspect ratio; a smaller video
         * stays as it is.
         */
        fun getAuto() = VideoResizer { w, h -> min(1.0, AUTO_MAX_SIDE / max(w, h)).let { w * it to h * it } }
    }
}
