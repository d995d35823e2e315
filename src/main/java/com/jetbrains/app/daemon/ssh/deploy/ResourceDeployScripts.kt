package com.jetbrains.app.daemon.ssh.deploy

/**
 * The deploy scripts named [name], shipped as the resources `<name>.sh` (POSIX sh, for Linux and
 * macOS hosts) and `<name>.ps1` (Windows PowerShell) beside this class. A script is run with the
 * deploy variables assigned at its top.
 */
open class ResourceDeployScripts(private val name: String) {
  fun script(isWindowsHost: Boolean, variables: Map<String, String>): String {
    val resource = if (isWindowsHost) "$name.ps1" else "$name.sh"
    val text = ResourceDeployScripts::class.java.getResource(resource)?.readText()
               ?: error("Deploy script resource '$resource' is missing")
    val assignments = variables.entries.joinToString("") { (variable, value) ->
      if (isWindowsHost) "\$$variable = '${value.replace("'", "''")}'\r\n" else "$variable=${shellQuote(value)}\n"
    }
    return assignments + text
  }
}

/** [value] as one word of a POSIX shell command line. */
internal fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"
