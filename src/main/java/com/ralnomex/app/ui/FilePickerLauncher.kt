/*
 * Lets a Compose screen pick several documents and receive them as local files. Register must run
 * during composition to create the launcher. pickFiles then stores the callback and opens a picker
 * for any MIME type. Each picked URI is copied into the app cache directory, and URIs that fail to
 * copy are dropped. The remaining files go to whichever callback was stored most recently.
 */
package com.ralnomex.app.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import com.ralnomex.app.App
import java.io.File

class FilePickerLauncher {
    private var pickerLauncher: ActivityResultLauncher<Array<String>>? = null
    private var onResult: ((List<File>) -> Unit)? = null

    @Composable
    fun Register(callback: (List<File>) -> Unit) {
        onResult = callback
        pickerLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenMultipleDocuments(),
            ::onFilesPicked
        )
    }

    fun pickFiles(callback: (List<File>) -> Unit) {
        onResult = callback
        // If Register has not run yet, the launcher is null and nothing is shown.
        pickerLauncher?.launch(arrayOf("*/*"))
    }

    private fun onFilesPicked(uris: List<Uri>) {
        val ctx = App.context
        val files = uris.mapNotNull { uri ->
            try { copyUriToCache(ctx, uri) } catch (_: Exception) { null }
        }
        onResult?.invoke(files)
    }

    private fun copyUriToCache(ctx: Context, uri: Uri): File {
        // Only the last path segment of the display name is kept, and a missing or empty name
        // falls back to "file".
        val name = queryName(ctx, uri)?.let { File(it).name }?.takeIf { it.isNotEmpty() } ?: "file"
        // The millisecond timestamp prefix keeps copies of the same name apart, as in
        // picked_<millis>_a.txt.
        val dest = File(ctx.cacheDir, "picked_${System.currentTimeMillis()}_$name")
        ctx.contentResolver.openInputStream(uri)?.use { input ->
            dest.outputStream().use { output -> input.copyTo(output) }
        }
        return dest
    }

    private fun queryName(ctx: Context, uri: Uri): String? = runCatching {
        ctx.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
            val idx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (idx >= 0 && cursor.moveToFirst()) cursor.getString(idx) else null
        }
    }.getOrNull()
}
