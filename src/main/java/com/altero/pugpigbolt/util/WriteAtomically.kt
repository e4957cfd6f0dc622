package com.altero.pugpigbolt.util

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Writes contents to a temp file beside file, then renames it over file, so readers never see a
 * partial file. Each call uses its own temp file, so concurrent callers do not clash.
 */
fun writeAtomically(file: File, contents: ByteArray) {
    file.absoluteFile.parentFile?.mkdirs()
    val temp = File.createTempFile(file.name, ".tmp", file.absoluteFile.parentFile)
    try {
        temp.writeBytes(contents)
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } finally {
        temp.delete()
    }
}
