/*
 * Finds the directory where the running process is installed, based on where the DaemonVersion
 * class was loaded from. The result is computed once, on first use, and kept as an absolute path.
 * Native image detection lets a code source that is not a JAR pass the check.
 */
package com.jetbrains.app.daemon.info

import com.jetbrains.app.os.Os
import java.nio.file.Path
import java.nio.file.Paths

val thisBundleDirectory: Path by lazy {
    computeThisBundleDirectory().toAbsolutePath()
}

private fun computeThisBundleDirectory(): Path {
    val jar = DaemonVersion::class.java.protectionDomain.codeSource.location
        ?: error("Could not determine code source location")

    // If the URL cannot be turned into a URI-based path, the raw URL path string is used instead.
    val path = try {
        Paths.get(jar.toURI())
    } catch (_: Exception) {
        Paths.get(jar.path)
    }

    require(
        path.fileName.toString().endsWith(".jar") ||
                isRunningAsNativeImage()
    ) {
        "Code source is not a JAR file: $path"
    }

    val binDir = path.parent
    // On macOS the binaries sit one directory level deeper inside the bundle
    return when (Os.current) {
        // The bin directory is the JAR's parent, so on Mac /X/Contents/bin/app.jar gives /X and
        // elsewhere /X/bin/app.jar gives /X.
        Os.Mac -> binDir?.parent?.parent
        Os.Windows, Os.Linux -> binDir?.parent
    } ?: error("Can't find where the current process is installed by $path")
}

private val runningAsNativeImage: Boolean by lazy {
    // The lookup uses reflection, so GraalVM classes are not needed at build time; any failure,
    // including a missing class, counts as false.
    try {
        val imageInfoClass = Class.forName("org.graalvm.nativeimage.ImageInfo")
        val inImageCodeMethod = imageInfoClass.getMethod("inImageCode")
        inImageCodeMethod.invoke(null) as Boolean
    } catch (e: Throwable) {
        false
    }
}

fun isRunningAsNativeImage(): Boolean {
    return runningAsNativeImage
}
