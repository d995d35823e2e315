// Stub: replaces the OS keychain library com.jetbrains.keychain (macOS Keychain, Windows Credential
// Manager, Secret Service), which no registry serves. Passwords are kept in a JSON file readable by
// the owner only, under the application's local data folder; an empty password deletes the entry.
package com.jetbrains.keychain

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

interface KeychainBackend {
  fun getPassword(service: String, account: String): String?
  fun setPassword(service: String, account: String, password: String)
}

fun selectBackend(appLocalData: File): KeychainBackend = FileKeychainBackend(File(appLocalData, "keychain.json"))

private class FileKeychainBackend(private val file: File) : KeychainBackend {
  private val serializer = MapSerializer(String.serializer(), MapSerializer(String.serializer(), String.serializer()))

  @Synchronized
  override fun getPassword(service: String, account: String): String? = load()[service]?.get(account)

  @Synchronized
  override fun setPassword(service: String, account: String, password: String) {
    val entries = load().toMutableMap()
    val accounts = entries[service].orEmpty().toMutableMap()
    if (password.isEmpty()) accounts.remove(account) else accounts[account] = password
    if (accounts.isEmpty()) entries.remove(service) else entries[service] = accounts
    file.parentFile.mkdirs()
    val temporary = File(file.parentFile, "${file.name}.tmp").toPath()
    Files.deleteIfExists(temporary)
    runCatching { Files.createFile(temporary, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))) }
    Files.writeString(temporary, Json.encodeToString(serializer, entries))
    Files.move(temporary, file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
  }

  private fun load(): Map<String, Map<String, String>> =
    if (file.exists()) Json.decodeFromString(serializer, file.readText()) else emptyMap()
}
