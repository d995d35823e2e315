/*
 * Counts each client's HTTP requests that have started but not finished. The plugin keeps one
 * counter in the client's attributes and raises it per request. It lowers the counter when that
 * request's execution job completes.
 */
package com.jetbrains.app.daemon.client.impl

import io.ktor.client.HttpClient
import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.util.AttributeKey
import java.util.concurrent.atomic.AtomicInteger

private val InFlightRequestsKey = AttributeKey<AtomicInteger>("InFlightRequests.counter")

val InFlightRequests: ClientPlugin<Unit> = createClientPlugin("InFlightRequests") {
    val counter = AtomicInteger()
    client.attributes.put(InFlightRequestsKey, counter)
    onRequest { request, body ->
        counter.incrementAndGet()
        // Because the decrement is tied to job completion, failed or cancelled requests also leave
        // the count.
        request.executionContext.invokeOnCompletion {
            counter.decrementAndGet()
        }
    }
}

val HttpClient.inFlightRequests: Int
    get() = attributes[InFlightRequestsKey].get()
