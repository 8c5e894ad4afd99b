/*
 * Loads the structure converter with the app context and turns any thrown Throwable into
 * Result.failure.
 */
package com.ralnomex.app.ui

import com.ralnomex.app.App
import com.ralnomex.app.convert.StructureConverter

internal fun loadStructureConverter(): Result<Unit> = try { StructureConverter.load(App.context); Result.success(Unit) } catch (e: Throwable) { Result.failure(e) }
