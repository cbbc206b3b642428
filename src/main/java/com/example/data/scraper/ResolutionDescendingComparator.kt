package com.example.data.scraper

/** Orders streams from the highest resolution to the lowest. */
internal val ResolutionDescendingComparator: Comparator<ScrapedStream> = compareByDescending { it.resolution }
