package com.jetbrains.app.daemon.shared.agent.handshake

/**
 * Message prefix signalling that the authorization is missing
 */
const val AGENT_HANDSHAKE_NO_AUTH_MESSAGE = "NAUTH"
