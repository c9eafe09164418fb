/*
 * Compares and checks dot-separated numeric version strings. compareVersions returns -1, 0 or 1,
 * and counts a missing or non-numeric part as 0, so "1.2" equals "1.2.0" and "1.10" beats "1.9". A
 * null version counts as an empty one. isValidVersion accepts exactly three integer parts: "1.2.3"
 * passes, "1.2" fails.
 */
package co.ab180.airbridge.internal.network

import kotlin.math.max

internal object VersionComparator {
    fun compareVersions(version1: String?, version2: String?): Int {
        val parts1 = version1?.split(".") ?: listOf()
        val parts2 = version2?.split(".") ?: listOf()

        for (index in 0 until max(parts1.size, parts2.size)) {
            val part1 = if (parts1.size > index) {
                parts1[index].toIntOrNull() ?: 0
            } else {
                0
            }
            val part2 = if (parts2.size > index) {
                parts2[index].toIntOrNull() ?: 0
            } else {
                0
            }

            if (part1 < part2) {
                return -1
            } else if (part1 > part2) {
                return 1
            }
        }

        return 0
    }

    fun isValidVersion(version: String?): Boolean {
        if (version.isNullOrEmpty()) {
            return false
        }

        val versionParts = version.split(".")

        return versionParts.count() == 3 && versionParts.all { it.toIntOrNull() != null }
    }
}
