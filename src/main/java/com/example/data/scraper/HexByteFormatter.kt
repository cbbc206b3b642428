package com.example.data.scraper

/** Formats a byte as two lowercase hex digits. */
internal val HexByteFormatter: (Byte) -> CharSequence = {
    java.lang.String.format("%02x", it)
}
