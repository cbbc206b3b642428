package com.example.ui.components

import com.example.ui.SubtitleOption

/**
 * Keys subtitle rows by id, so ids must be unique within a list.
 */
private object SubtitleIdKey : (SubtitleOption) -> Any? {
    override fun invoke(subtitle: SubtitleOption): Any? = subtitle.id
}
