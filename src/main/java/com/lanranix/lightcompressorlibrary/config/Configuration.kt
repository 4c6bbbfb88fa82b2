/*
 * Picks the resizer: none when resizing is skipped, an exact match when both dimensions are given,
 * automatic otherwise.
 */
package com.lanranix.lightcompressorlibrary.config

internal fun getVideoResizer(
    skipResize: Boolean,
    height: Double?,
    width: Double?
): VideoResizer? {
    return if (skipResize) null
    else if (width != null && height != null) {
        VideoResizer.matchSize(width, height, true)
    } else VideoResizer.getAuto()
}
