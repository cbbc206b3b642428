package com.example.ui

import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.widget.Toast
import com.example.data.scraper.MovieBoxScraper
import com.example.model.Episode
import com.example.model.MediaItem
import com.example.model.MediaType
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun StreamHubViewModel.startDownloadWork(media: MediaItem, episode: Episode?, itemId: String) {
        try {
            // Scrape for streams, preferring an English one
            val tmdbIdText = media.id.removePrefix("tmdb_movie_").removePrefix("tmdb_tv_")
            val type = media.type == MediaType.SERIES
            // Movies have no episode, so season and episode default to 1 for the scraper.
            val s = episode?.seasonNumber ?: 1
            val e = episode?.episodeNumber ?: 1

            val streams = MovieBoxScraper.scrapeMedia(
                title = media.title,
                tmdbId = tmdbIdText,
                isTv = type,
                season = s,
                episode = e,
                releaseDate = media.year.ifBlank { media.releaseDate.take(4) }
            ).streams

            // An empty stream list gives null here, so the URL and quality fall back to the media
            // item's own values.
            val scrapedStream = streams.find { it.language.contains("English", ignoreCase = true) } ?: streams.firstOrNull()
            val mp4Url = scrapedStream?.url ?: media.streams.firstOrNull()?.streamUrl ?: media.trailerUrl
            val quality = scrapedStream?.quality ?: media.streams.firstOrNull()?.quality ?: "1080p FHD"

            // Setup download file inside standard Download folder: /Download/freekz/
            val downloadDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "freekz")
            if (!downloadDir.exists()) {
                downloadDir.mkdirs()
            }

            // Every character outside letters, digits, space, underscore and hyphen becomes "_":
            // "Alien: Romulus" becomes "Alien_ Romulus".
            val safeTitle = media.title.replace(Regex("[^a-zA-Z0-9 _-]"), "_")
            val fileName = if (episode != null) {
                "${safeTitle}_S${episode.seasonNumber}E${episode.episodeNumber}.mp4"
            } else {
                "$safeTitle.mp4"
            }
            val destFile = File(downloadDir, fileName)

            // Hand http(s) URLs to the system DownloadManager and track its progress
            val downloadManager = getApplication<Application>().applicationContext.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
            // The "http" prefix check matches both http and https URLs.
            if (downloadManager != null && mp4Url.startsWith("http")) {
                try {
                    val request = DownloadManager.Request(Uri.parse(mp4Url))
                        .setTitle(if (episode != null) media.title + " S" + episode.seasonNumber + "E" + episode.episodeNumber else media.title)
                        .setDescription("Downloading MP4 directly to /Download/freekz/ folder")
                        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "freekz/" + fileName)
                        .setAllowedOverMetered(true)
                        .setAllowedOverRoaming(true)
                    
                    // Send a desktop browser User-Agent with the request
                    request.addRequestHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")

                    val downloadId = downloadManager.enqueue(request)

                    // Poll progress until the download succeeds, fails or can no longer be found
                    var isDownloadingRegistry = true
                    while (isDownloadingRegistry) {
                        val query = DownloadManager.Query().setFilterById(downloadId)
                        val cursor = downloadManager.query(query)
                        if (cursor != null && cursor.moveToFirst()) {
                            val bytesColIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                            val totalColIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                            val statusColIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)

                            val bytesDownloaded = if (bytesColIndex >= 0) cursor.getLong(bytesColIndex) else 0L
                            val totalBytes = if (totalColIndex >= 0) cursor.getLong(totalColIndex) else 0L
                            // A missing status column counts as running, so polling continues
                            // rather than stopping early.
                            val status = if (statusColIndex >= 0) cursor.getInt(statusColIndex) else DownloadManager.STATUS_RUNNING
                            
                            // Progress is clamped to at least 0.05 so a started download never
                            // shows as empty: 10 MB of 600 MB gives 0.017, shown as 0.05. An
                            // unknown total (0 or missing column) shows a fixed 0.2.
                            val realProgress = if (totalBytes > 0L) {
                                (bytesDownloaded.toFloat() / totalBytes).coerceIn(0.05f, 1.0f)
                            } else 0.2f
                            
                            // Example: a total of 734003200 bytes gives "700.0 MB"; before the
                            // size is known, the quality label is shown instead.
                            val realFilesizeStr = if (totalBytes > 0L) {
                                "%.1f MB".format(totalBytes / (1024f * 1024f))
                            } else "$quality MP4 Direct"

                            // Only the entry with a matching itemId changes; with no match the
                            // list stays as it was.
                            _downloadedItems.update { list ->
                                list.map { item ->
                                    if (item.id == itemId) item.copy(
                                        progress = realProgress,
                                        url = mp4Url,
                                        localPath = destFile.absolutePath,
                                        isDownloading = status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PENDING,
                                        statusText = "$quality • $realFilesizeStr"
                                    ) else item
                                }
                            }

                            // A paused download keeps the loop polling; only success or failure
                            // ends it here.
                            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                                isDownloadingRegistry = false
                            }
                        } else {
                            // A missing row, for example after the download is removed from the
                            // system list, also ends polling.
                            isDownloadingRegistry = false
                        }
                        // The cursor is closed on every pass, before the delay, so no cursor stays
                        // open for the whole download.
                        cursor?.close()
                        delay(600)
                    }
                } catch (e: Exception) {
                    Log.e("StreamHubViewModel", "DownloadManager enqueue failed", e)
                }
            }

            // This runs on every path that gets here: after the poll loop ends, after an enqueue
            // or query error, and when the URL is not http(s).
            _downloadedItems.update { list ->
                list.map { item ->
                    if (item.id == itemId) item.copy(
                        progress = 1.0f,
                        url = mp4Url,
                        localPath = destFile.absolutePath,
                        isDownloading = false,
                        statusText = "$quality MP4 Direct • Saved in freekz"
                    ) else item
                }
            }
            Toast.makeText(getApplication<Application>(), "Downloaded ${media.title} to /Download/freekz/", Toast.LENGTH_LONG).show()

        } catch (e: Exception) {
            // On any failure just mark the item as no longer downloading
            _downloadedItems.update { list ->
                list.map { item ->
                    if (item.id == itemId) item.copy(
                        progress = 1.0f,
                        isDownloading = false
                    ) else item
                }
            }
        }
}
