/*
 * Holds one queued conversion: the source file, its name and the target format.
 */
package com.ralnomex.app.ui

import java.io.File

data class ConvertTask(val file: File, val srcName: String, val targetFormat: String)
