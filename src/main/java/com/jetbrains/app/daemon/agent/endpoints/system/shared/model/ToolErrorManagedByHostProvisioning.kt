/*
 * Models the `managed_by_host_provisioning` tool error cause as a serializable value with no
 * fields, whose equality and hash treat all instances as the same value.
 */
package com.jetbrains.app.daemon.agent.endpoints.system.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tool error cause reported as `managed_by_host_provisioning`.
 */
@Serializable
@SerialName("managed_by_host_provisioning")
public class ToolErrorManagedByHostProvisioning() : ToolErrorCause {
    override fun toString(): String = buildString {
        append("ToolErrorManagedByHostProvisioning(")
        append(")")
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ToolErrorManagedByHostProvisioning) return false
        return true
    }

    /**
     * Hashing the class name gives every instance one constant hash, which matches equals because
     * equals holds for any two instances.
     */
    override fun hashCode(): Int = "ToolErrorManagedByHostProvisioning".hashCode()

    public class Builder {
        // This is internal, so only code in this module, such as the top-level factory below, can
        // call it.
        internal fun build(): ToolErrorManagedByHostProvisioning = ToolErrorManagedByHostProvisioning()
    }
}

public fun ToolErrorManagedByHostProvisioning(block: ToolErrorManagedByHostProvisioning.Builder.() -> Unit): ToolErrorManagedByHostProvisioning {
    val builder = ToolErrorManagedByHostProvisioning.Builder()
    builder.block()
    return builder.build()
}
