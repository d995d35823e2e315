/*
 * Wraps one string in its own serializable type, distinct from plain strings.
 */
package com.jetbrains.app.daemon.products.intellij.workspaces

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization encodes this as an object with a "value" field.
 */
@Serializable
data class ProductCode(
  val value: String,
)
