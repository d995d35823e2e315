/*
 * Resolves the client IDE for one build: it has the workflow download or find the frontend, then
 * turns the resulting installation path into an IntellijIde through createOrUpdate.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

import com.jetbrains.app.daemon.applications.intellij.IntellijIde
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag

import kotlinx.coroutines.CoroutineScope

private val LOG = Logger.tag("PrepareAndLaunchIdeWorkflow")

// Downloads the client of the build (or finds it up to date) and records its installation.
internal class FindOrDownloadFrontend(
    private val buildNumber: String,
    private val isLight: Boolean,
    private val workflow: PrepareAndLaunchIdeWorkflow,
) : suspend (CoroutineScope) -> IntellijIde {
    override suspend fun invoke(scope: CoroutineScope): IntellijIde {
        LOG.info("Looking for the frontend of build $buildNumber (light: $isLight)")
        // Progress events go out through the workflow while this call suspends; a failed download,
        // or one that finishes without a Success event, throws out of this call instead of
        // returning.
        val installation = workflow.downloadFrontend(buildNumber)
        return IntellijIde.createOrUpdate(installDirectory = installation.installationPath.toString())
    }
}
