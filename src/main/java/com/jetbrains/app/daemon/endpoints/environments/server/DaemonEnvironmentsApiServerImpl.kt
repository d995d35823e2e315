/*
 * Serves GET /environments. Every EnvironmentEntity is read, optionally narrowed to the ids given
 * as repeated id query parameters, and flattened together with its provider into the serializable
 * Environment shape. The result is returned as a JSON list.
 */
package com.jetbrains.app.daemon.endpoints.environments.server

import com.jetbrains.app.daemon.endpoints.runtime.server.queryString
import com.jetbrains.app.daemon.endpoints.runtime.server.respondJson
import com.jetbrains.app.environments.EnvironmentEntity
import com.jetbrains.app.logger.Logger
import com.jetbrains.app.logger.info
import com.jetbrains.app.logger.tag
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

private val LOG = Logger.tag("DaemonEnvironmentsApiServer")

/** An environment as the API shows it; its [id] is the `environmentId` of the workspaces in it. */
@Serializable
data class Environment(
  @SerialName("id") val id: String,
  @SerialName("name") val name: String,
  @SerialName("providerId") val providerId: String,
  @SerialName("providerName") val providerName: String,
)

class DaemonEnvironmentsApiServerImpl {
  suspend fun listEnvironments(id: List<String>?): List<Environment> {
    LOG.info("GET /environments" + queryString("id" to id))
    // A null filter, meaning no id parameter, returns everything; otherwise ids match on their
    // string form, so ?id=a&id=b keeps only environments whose id is a or b, and unknown ids are
    // simply absent.
    return EnvironmentEntity.all()
      .filter { id == null || it.id.toString() in id }
      .map { Environment(it.id.toString(), it.name, it.provider.id.toString(), it.provider.name) }
  }
}

fun Route.installDaemonEnvironmentsApi(api: DaemonEnvironmentsApiServerImpl) {
  get("/environments") {
    val ret = api.listEnvironments(call.request.queryParameters.getAll("id"))
    call.respondJson(value = ret, serializer = ListSerializer(Environment.serializer()))
  }
}
