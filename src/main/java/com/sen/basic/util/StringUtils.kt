/*
 * Thresholds use binary units, checked smallest first; 1536 bytes gives 1.50KB, and String.format
 * uses the default locale's decimal mark.
 */
package com.sen.basic.util

object StringUtils {
    /**
     * A byte count as a readable size: 512 -> "512B", 1048576 -> "1.00MB".
     */
    fun size(bytes: Long): String = when {
        bytes < 1024 -> "${bytes}B"
        bytes < 1024 * 1024 -> String.format("%.2fKB", bytes / 1024.0)
        bytes < 1024 * 1024 * 1024 -> String.format("%.2fMB", bytes / 1024.0 / 1024)
        else -> String.format("%.2fGB", bytes / 1024.0 / 1024 / 1024)
    }
}
