package com.example.ui

import com.example.model.MediaItem

/** Sort key: (featured DESC, popular DESC, rating DESC) */
internal val shortsMediaSortOrder: Comparator<MediaItem> =
    compareByDescending<MediaItem> { it.isFeatured }
        .thenByDescending { it.isPopular }
        .thenByDescending { it.imdbRating }
