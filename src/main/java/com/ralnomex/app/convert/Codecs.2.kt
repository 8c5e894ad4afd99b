package com.ralnomex.app.convert

/**
 * Matches commands that start with /execute followed by a subcommand keyword.
 */
val ExecuteTest = Regex("\\s*?/?\\s*?execute\\s*?(as|at|align|anchored|facing|in|positioned|rotated|if|unless|run)")
