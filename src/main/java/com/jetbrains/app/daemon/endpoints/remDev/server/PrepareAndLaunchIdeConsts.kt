/*
 * Holds string constants in two groups: three decision values and four scenario names.
 */
package com.jetbrains.app.daemon.endpoints.remDev.server

internal object PrepareAndLaunchIdeConsts {

    const val DECISION_UPDATE = "update"
    const val DECISION_USE = "use"
    const val DECISION_INSTALL = "install"

    /**
     * Each scenario name except only_stop joins two alternatives with "_or_".
     */
    const val SCENARIO_STOP_OR_INSTALL: String = "stop_or_install"
    const val SCENARIO_ONLY_STOP: String = "only_stop"
    const val SCENARIO_UPDATE_OR_USE: String = "update_or_use"
    const val SCENARIO_UPDATE_OR_INSTALL: String = "update_or_install"
}
