/*
 * Compares build-number strings numerically by splitting them on runs of non-digits into integer
 * parts. Parts are compared in order, and the first part counts as the major build.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

internal object BuildNumberUtils {
    private val BUILD_NUMBER_SEPARATOR = Regex("\\D+")

    fun compare(first: String, second: String): Int {
        val firstParts = buildNumberParts(first)
        val secondParts = buildNumberParts(second)
        val size = maxOf(firstParts.size, secondParts.size)
        for (index in 0 until size) {
            // Missing parts count as 0, so "233.1" equals "233.1.0" and is below "233.1.2".
            val firstPart = firstParts.getOrElse(index) { 0 }
            val secondPart = secondParts.getOrElse(index) { 0 }
            if (firstPart != secondPart) {
                return firstPart.compareTo(secondPart)
            }
        }
        return 0
    }

    fun majorBuild(buildNumber: String): Int {
        // Input with no digits gives 0.
        return buildNumberParts(buildNumber).firstOrNull() ?: 0
    }

    fun sameMajorBuild(first: String, second: String): Boolean {
        return majorBuild(first) == majorBuild(second)
    }

    private fun buildNumberParts(buildNumber: String): List<Int> {
        // A leading separator yields an empty piece, which toIntOrNull drops, as it does pieces
        // beyond Int range.
        return buildNumber.split(BUILD_NUMBER_SEPARATOR).mapNotNull { it.toIntOrNull() }
    }
}
