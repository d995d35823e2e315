/*
 * Builds one quoted Windows command-line argument.
 */
package com.jetbrains.app.os.win

/** Quoting of one command-line argument the way CreateProcess()/CommandLineToArgvW read it back. */
object Win32ArgumentHelper {
  fun quoteArgument(argument: String): String {
    // An empty argument still gets quotes, so it survives as an argument.
    if (argument.isNotEmpty() && argument.none { it == ' ' || it == '\t' || it == '"' }) return argument
    val result = StringBuilder("\"")
    var backslashes = 0
    for (c in argument) {
      when (c) {
        '\\' -> backslashes++
        '"' -> {
          // Trace a\"b: one pending backslash becomes 1*2+1 = 3, then the quote, giving "a\\\"b".
          result.append("\\".repeat(backslashes * 2 + 1)).append('"')
          backslashes = 0
        }
        else -> {
          result.append("\\".repeat(backslashes)).append(c)
          backslashes = 0
        }
      }
    }
    // Trailing backslashes are doubled so the closing quote stays unescaped.
    return result.append("\\".repeat(backslashes * 2)).append('"').toString()
  }
}
