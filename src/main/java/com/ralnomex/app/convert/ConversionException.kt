package com.ralnomex.app.convert

/**
 * Exception thrown during structure format conversion/decoding
 */
class ConversionException(message: String) : Exception(message)
