package com.jetbrains.app.daemon.endpoints.runtime.shared

import kotlinx.serialization.KSerializer

/**
 * The serializers of one WebSocket endpoint, seen from the side that uses them:
 * [incoming] reads what this side receives, [outgoing] writes what it sends.
 */
open class Serializers<I : Any, O : Any>(
    val incoming: KSerializer<I>?,
    val outgoing: KSerializer<O>?,
)

class InSerializers<I : Any>(incoming: KSerializer<I>) : Serializers<I, Nothing>(incoming, null)

class OutSerializers<O : Any>(outgoing: KSerializer<O>) : Serializers<Nothing, O>(null, outgoing)

class InOutSerializers<I : Any, O : Any>(incoming: KSerializer<I>, outgoing: KSerializer<O>) :
    Serializers<I, O>(incoming, outgoing)

fun <I : Any, O : Any> Serializers<*, O>.withIncoming(incoming: KSerializer<I>): Serializers<I, O> =
    Serializers(incoming, outgoing)
