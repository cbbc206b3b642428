// Stands in for the subtitle cache that SubtitleParser.fetchVdrkSubtitles calls
// (SubtitleParser.cacheBase): GET /v1/movie/{tmdbId} and /v1/tv/{tmdbId}/{season}/{episode} answer
// a JSON array of {label, file} computed from the captions in stubs/data/moviebox/catalogue.json;
// the caption files are served from stubs/data/moviebox/files/.
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class SubtitleCacheStandIn(dataDir: File = File("stubs/data/moviebox")) : CatalogueServer(dataDir) {
    override fun answer(ex: HttpExchange, path: List<String>, query: Map<String, String>): Any? {
        val type = when {
            path.size == 3 && path[0] == "v1" && path[1] == "movie" -> 1
            path.size == 5 && path[0] == "v1" && path[1] == "tv" -> 2
            else -> return null
        }
        val title = titles.firstOrNull { it.getString("tmdbId") == path[2] && it.getInt("subjectType") == type } ?: return null
        val se = path.getOrNull(3)?.toIntOrNull() ?: 0
        val ep = path.getOrNull(4)?.toIntOrNull() ?: 0
        return JSONArray(title.getJSONArray("dubs").objects()
            .flatMap { video(title, it, se, ep)?.optJSONArray("captions").objects() }
            .distinctBy { it.getString("file") }
            .map { JSONObject().put("label", it.getString("lanName")).put("file", fileUrl(it.getString("file"))) })
    }
}
