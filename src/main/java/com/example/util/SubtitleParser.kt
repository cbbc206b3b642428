/*
 * Supplies subtitle cues in three ways: it looks up the subtitle tracks for a movie or TV episode
 * in a remote JSON cache, downloads a chosen track's file and turns it into timed cues, and
 * generates placeholder cues in a few languages. Both network calls run on the IO dispatcher
 * through one shared OkHttp client and return an empty list on failure instead of throwing.
 * Downloaded text goes first to a whole-text timestamp scanner. Only when that yields nothing does
 * it go to a blank-line block parser. Both parsers convert timestamps through the same millisecond
 * helper and return cues sorted by start time.
 */
package com.example.util

import android.util.Log
import com.example.data.scraper.SubtitleTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import java.util.concurrent.TimeUnit
import java.util.regex.Matcher
import java.util.regex.Pattern

object SubtitleParser {

    // The subtitle cache's address; tests and the start command point it at a stand-in.
    var cacheBase = "https://cache.vdrk.site"

    /**
     * One client is reused for every request. The 12-second connect and read limits bound how long
     * a suspended caller waits on a stalled server, and following redirects lets a moved file
     * still download.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /**
     * Fetches subtitle tracks from vDrk.site cache.
     */
    suspend fun fetchVdrkSubtitles(tmdbId: String, isTv: Boolean, season: Int, episode: Int): List<SubtitleTrack> = withContext(Dispatchers.IO) {
        // Either id prefix is stripped, so prefixed and plain ids map to the same path; for
        // example "tmdb_tv_1399" becomes "1399".
        val cleanId = tmdbId.removePrefix("tmdb_movie_").removePrefix("tmdb_tv_").trim()
        // A blank id would produce a malformed path, so no request is made.
        if (cleanId.isBlank()) return@withContext emptyList()

        val apiUrl = if (isTv) {
            // Season and episode values of zero or below fall back to 1, so season 0, episode 3
            // requests "/v1/tv/<id>/1/3".
            val s = if (season > 0) season else 1
            val e = if (episode > 0) episode else 1
            "$cacheBase/v1/tv/$cleanId/$s/$e"
        } else {
            "$cacheBase/v1/movie/$cleanId"
        }

        try {
            val request = Request.Builder()
                .url(apiUrl)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                .header("Accept", "application/json, text/plain, */*")
                .build()
            // use closes the response on every path, including the early return for a non-success
            // status.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList()
                val bodyStr = response.body?.string() ?: ""
                // A body that is not a JSON array, including an empty body, makes the constructor
                // throw, and the catch below turns that into an empty list.
                val jsonArray = JSONArray(bodyStr)
                val list = mutableListOf<SubtitleTrack>()
                for (i in 0 until jsonArray.length()) {
                    // Entries that are not objects are skipped instead of failing the whole list.
                    val obj = jsonArray.optJSONObject(i) ?: continue
                    val label = obj.optString("label")
                    val file = obj.optString("file")
                    // Only entries with a non-blank label and a file value starting with "http"
                    // become tracks.
                    if (label.isNotBlank() && file.startsWith("http")) {
                        // The id embeds the array index, so two entries labelled "English" at
                        // indices 0 and 3 still get distinct ids. The language code is just the
                        // lowercased label, "english", not a standard code.
                        list.add(
                            SubtitleTrack(
                                id = "vdrk_sub_${i}_${label.lowercase()}",
                                languageName = label,
                                languageCode = label.lowercase(),
                                url = file
                            )
                        )
                    }
                }
                list
            }
        } catch (e: Exception) {
            // Network, timeout and JSON errors are all logged as warnings and reported as no
            // tracks, so callers never receive an exception.
            Log.w("SubtitleParser", "vdrk subtitle fetch error for $apiUrl: ${e.message}")
            emptyList()
        }
    }

    /**
     * Downloads and parses a real subtitle file (WebVTT or SRT) from a given URL.
     */
    suspend fun fetchAndParseSubtitles(url: String): List<SubtitleCue> = withContext(Dispatchers.IO) {
        // Blank or non-http input is rejected before any request is built.
        if (url.isBlank() || !url.startsWith("http")) return@withContext emptyList()
        try {
            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                .header("Referer", "https://mzfi.me/")
                .header("Origin", "https://mzfi.me")
                .build()

            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList()
                val content = response.body?.string() ?: ""
                
                // Try parsing as WebVTT first
                var cues = parseVttContent(content)
                // The first pass also matches SRT-style comma timestamps, so the block parser runs
                // only when that pass returns no cues at all.
                if (cues.isEmpty()) {
                    // Try parsing as SRT
                    cues = parseSrtOrVtt(content)
                }
                cues
            }
        } catch (e: Exception) {
            // Failures here are logged at error level rather than as warnings, but the result is
            // still an empty list.
            Log.e("SubtitleParser", "Error fetching subtitle from $url: ${e.message}")
            emptyList()
        }
    }

    /**
     * Parses a WebVTT formatted string.
     */
    fun parseVttContent(content: String): List<SubtitleCue> {
        val cues = mutableListOf<SubtitleCue>()
        if (content.isBlank()) return cues

        // Hours are optional on both sides, so "00:01:02.500 --> 00:01:04.000" and "01:02,5 -->
        // 01:04,0" both match. Milliseconds may have one to three digits, after a comma or a dot.
        val timeRegex = Pattern.compile("""(?:(\d{1,2}):)?(\d{1,2}):(\d{2})[,.](\d{1,3})\s*-->\s*(?:(\d{1,2}):)?(\d{1,2}):(\d{2})[,.](\d{1,3})""")
        
        val matcher = timeRegex.matcher(content)
        val startPositions = mutableListOf<Int>()
        val endPositions = mutableListOf<Int>()
        val timings = mutableListOf<Pair<Long, Long>>()

        // This pass only records each timing's values and its match span. Cue text is cut out in
        // the second pass, once the next timing's position is known.
        while (matcher.find()) {
            // Group indices: 1 (h), 2 (m), 3 (s), 4 (ms)
            val start = parseTimeToMs(matcher.group(1), matcher.group(2), matcher.group(3), matcher.group(4))
            // Group indices: 5 (h), 6 (m), 7 (s), 8 (ms)
            val end = parseTimeToMs(matcher.group(5), matcher.group(6), matcher.group(7), matcher.group(8))
            timings.add(Pair(start, end))
            startPositions.add(matcher.start())
            endPositions.add(matcher.end())
        }

        for (j in timings.indices) {
            val (start, end) = timings[j]
            val textStart = endPositions[j]
            // A cue's text runs from the end of its timing to the start of the next timing match,
            // or to the end of the content for the last cue. The next block's cue number therefore
            // lands in this text, and the all-digits filter below removes it.
            val textEnd = if (j + 1 < timings.size) startPositions[j + 1] else content.length
            
            if (textStart < textEnd) {
                // Tags such as <i> or <c.yellow> and brace styling are stripped line by line.
                // Header, NOTE and bare-number lines are then dropped.
                val rawText = content.substring(textStart, textEnd)
                    .replace("\r", "")
                    .lines()
                    .map { line ->
                        // Strip HTML tags <c.class> and such
                        line.replace(Regex("<[^>]*>"), "")
                            .replace(Regex("\\{[^\\}]*\\}"), "")
                            .trim()
                    }
                    .filter { it.isNotBlank() && !it.startsWith("WEBVTT") && !it.startsWith("NOTE") && !it.matches(Regex("^\\d+$")) }
                    .joinToString("\n")

                // Cues with no remaining text, or with an end at or before their start, are
                // discarded.
                if (rawText.isNotBlank() && end > start) {
                    cues.add(SubtitleCue(start, end, rawText))
                }
            }
        }

        // Sorting puts the cues in start order even when the timings in the file are out of
        // sequence.
        return cues.sortedBy { it.startMs }
    }

    /**
     * Parses SRT or VTT block by block.
     */
    fun parseSrtOrVtt(content: String): List<SubtitleCue> {
        val cues = mutableListOf<SubtitleCue>()
        if (content.isBlank()) return cues

        // Normalize newlines
        val normalized = content.replace("\r\n", "\n").replace("\r", "\n")
        // Blocks are separated by an empty line, which may contain spaces or tabs.
        val blocks = normalized.split(Regex("\n\\s*\n"))

        val timingPattern = Pattern.compile("""(?:(\d{1,2}):)?(\d{1,2}):(\d{2})[,.](\d{1,3})\s*-->\s*(?:(\d{1,2}):)?(\d{1,2}):(\d{2})[,.](\d{1,3})""")

        for (block in blocks) {
            val lines = block.trim().lines()
            if (lines.isEmpty()) continue

            // Find the first line that contains a timestamp arrow
            var timeLineIndex = -1
            var matchedPattern: Matcher? = null
            
            // Lines before the first timing line, such as an SRT index or a VTT cue id, are
            // ignored. Only the first timing found in a block is used.
            for (idx in lines.indices) {
                val m = timingPattern.matcher(lines[idx])
                if (m.find()) {
                    timeLineIndex = idx
                    matchedPattern = m
                    break
                }
            }

            if (timeLineIndex != -1 && matchedPattern != null) {
                val s = parseTimeToMs(matchedPattern.group(1), matchedPattern.group(2), matchedPattern.group(3), matchedPattern.group(4))
                val e = parseTimeToMs(matchedPattern.group(5), matchedPattern.group(6), matchedPattern.group(7), matchedPattern.group(8))

                // Text stops at the block boundary, so the next cue's number is never pulled in.
                // That is why no all-digits filter is applied, and a text line made only of digits
                // is kept.
                val textLines = lines.subList(timeLineIndex + 1, lines.size)
                val text = textLines
                    .map { line ->
                        line.replace(Regex("<[^>]*>"), "")
                            .replace(Regex("\\{[^\\}]*\\}"), "")
                            .trim()
                    }
                    .filter { it.isNotBlank() && !it.startsWith("WEBVTT") && !it.startsWith("NOTE") }
                    .joinToString("\n")

                // Same rule as the scanner: the cue needs non-blank text and a positive duration.
                if (text.isNotBlank() && e > s) {
                    cues.add(SubtitleCue(s, e, text))
                }
            }
        }

        return cues.sortedBy { it.startMs }
    }

    /**
     * A missing group (null) counts as zero, which is how a timestamp without hours is handled.
     */
    private fun parseTimeToMs(h: String?, m: String?, s: String?, ms: String?): Long {
        val hours = h?.toLongOrNull() ?: 0L
        val mins = m?.toLongOrNull() ?: 0L
        val secs = s?.toLongOrNull() ?: 0L
        // A three-digit field is used as is, so ".050" stays 50 ms, while ".05" becomes 50 ms and
        // ".5" becomes 500 ms.
        val msVal = ms?.toLongOrNull() ?: 0L
        
        // Pad milliseconds if they are truncated (e.g. ".1" means 100ms)
        val paddedMs = if (ms != null && ms.length == 2) msVal * 10 else if (ms != null && ms.length == 1) msVal * 100 else msVal
        
        // For example, h=1, m=2, s=3 and ms="5" give 3600000 + 120000 + 3000 + 500 = 3723500.
        // "02:03,45" gives 0 + 120000 + 3000 + 450 = 123450.
        return (hours * 3600000) + (mins * 60000) + (secs * 1000) + paddedMs
    }

    /**
     * Generates placeholder cues at fixed intervals from a canned set of sentences
     * in the requested language.
     */
    fun generateSyncedSubtitles(
        title: String,
        language: String,
        durationSeconds: Long
    ): List<SubtitleCue> {
        val cues = mutableListOf<SubtitleCue>()
        // A duration of zero or below falls back to 5400 seconds, which is ninety minutes of cues.
        val totalSec = if (durationSeconds > 0) durationSeconds else 5400L

        // Branches are tested in order, so a language matching the Tagalog checks never reaches
        // the Spanish list. A two-letter code must match whole; anything unmatched gets English.
        val sentences = when {
            language.contains("Tagalog", ignoreCase = true) || language.contains("Filipino", ignoreCase = true) || language.equals("tl", ignoreCase = true) -> {
                listOf(
                    "Mabuhay! Nanonood ka ng $title.",
                    "Tingnan mo iyon, ano kaya ang mangyayari susunod?",
                    "Kailangan natin gumawa ng paraan agad-agad.",
                    "Huwag kang mag-alala, magkakasama tayo dito.",
                    "Ano ang ibig mong sabihin sa bagay na iyon?",
                    "Sige, mag-ingat ka palagi sa iyong lakad.",
                    "Ito na ang pagkakataon na hinihintay natin!",
                    "Manatili tayong matatag at handa sa lahat.",
                    "Maraming salamat sa tulong mo kaibigan.",
                    "Napakaganda ng kwento ng $title."
                )
            }
            language.contains("Spanish", ignoreCase = true) || language.equals("es", ignoreCase = true) -> {
                listOf(
                    "¡Bienvenido! Estás viendo $title.",
                    "Mira eso, ¿qué crees que pasará después?",
                    "Necesitamos encontrar una solución de inmediato.",
                    "No te preocupes, estamos juntos en esto.",
                    "¿Qué quieres decir con eso exactamente?",
                    "Esta es la oportunidad que estábamos esperando.",
                    "Mantengámonos fuertes y preparados.",
                    "Muchas gracias por tu ayuda, amigo.",
                    "La historia de $title continúa..."
                )
            }
            else -> {
                listOf(
                    "Welcome! You are watching $title.",
                    "Look at that, what do you think will happen next?",
                    "We need to figure out a plan right away.",
                    "Don't worry, we are in this together.",
                    "What exactly do you mean by that?",
                    "This is the moment we've been waiting for!",
                    "Let's stay focused and ready for anything.",
                    "Thank you so much for your help.",
                    "The journey of $title continues..."
                )
            }
        }

        // Cues start at 5 s, repeat every 12 s and last 4 s each; with totalSec 30 this yields
        // cues at 5, 17 and 29 s. The sentences cycle through the chosen list, so the English and
        // Spanish lists repeat after nine cues and the Tagalog list after ten.
        var currentSec = 5L
        var idx = 0
        // Only the start time is checked against the duration, so the last cue can end up to 4 s
        // past it, as the cue from 29 to 33 s does in the example above.
        while (currentSec < totalSec) {
            cues.add(
                SubtitleCue(
                    startMs = currentSec * 1000L,
                    endMs = (currentSec * 1000L) + 4000L,
                    text = sentences[idx % sentences.size]
                )
            )
            currentSec += 12 // Show subtitle every 12 seconds
            idx++
        }
        return cues
    }
}
