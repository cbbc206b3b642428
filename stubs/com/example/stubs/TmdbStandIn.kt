/*
 * Serves a fake TMDB over a loopback HttpServer. start binds an ephemeral port. respond splits the
 * path and query and passes them to route. route answers list endpoints through sort and page, and
 * single titles through details, images and season, all read from the catalogue parsed at
 * construction. A null or thrown result becomes TMDB's not-found body with status 404.
 */
package com.example.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Stands in for TMDB's v3 web API (api.themoviedb.org/3), which can't be had here. It serves the
 * endpoints TmdbApiService calls on 127.0.0.1 from its own catalogue (stubs/data/tmdb/catalogue.json):
 * lists, discover (genre, company, network, original language, sort, page), multi search, trending,
 * details with credits, videos and images, seasons, recommendations and similar titles. The api_key
 * is not checked; images are only paths (image.tmdb.org is not served).
 */
class TmdbStandIn(
    private val pageSize: Int = 20,
    dataFile: File = File("stubs/data/tmdb/catalogue.json")
) {
    private val catalogue = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val genres = catalogue.getAsJsonObject("genres")
    private val movies = catalogue.getAsJsonArray("movie").map { it.asJsonObject }
    private val series = catalogue.getAsJsonArray("tv").map { it.asJsonObject }
    private var server: HttpServer? = null

    /** Starts on an ephemeral loopback port and returns the base URL to set as TmdbApiClient.baseUrl. */
    fun start(): String {
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        s.createContext("/3/") { respond(it) }
        s.start()
        server = s
        return "http://127.0.0.1:${s.address.port}/3/"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun respond(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/3/").trim('/').split('/')
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.groupBy(
            { URLDecoder.decode(it.substringBefore('='), "UTF-8") }, { URLDecoder.decode(it.substringAfter('='), "UTF-8") })
        val body = try { route(path, query) } catch (e: RuntimeException) { null }
        val bytes = (body ?: JsonObject().apply { addProperty("status_code", 34); addProperty("status_message", "The resource you requested could not be found.") })
            .toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json;charset=utf-8")
        ex.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(p: List<String>, q: Map<String, List<String>>): JsonElement? {
        val page = q["page"]?.firstOrNull()?.toIntOrNull() ?: 1
        val released = movies.filter { it.str("status") == "Released" }
        val kind = p[0]
        val item = if (kind in setOf("movie", "tv")) p.getOrNull(1)?.toIntOrNull()?.let { id ->
            (if (kind == "movie") movies else series).find { it.get("id").asInt == id }
        } else null
        return when (p.joinToString("/")) {
            "movie/popular" -> page(sort(released, "popularity.desc"), page)
            "movie/now_playing" -> page(sort(released, "release_date.desc"), page)
            "movie/top_rated" -> page(sort(released, "vote_average.desc"), page)
            "movie/upcoming" -> page(sort(movies - released.toSet(), "release_date.asc"), page)
            "tv/popular" -> page(sort(series, "popularity.desc"), page)
            "tv/on_the_air" -> page(sort(series.filter { it.str("status") == "Returning Series" }, "popularity.desc"), page)
            "trending/all/week" -> page(sort(released + series, "popularity.desc"), page, withType = true)
            "discover/movie" -> page(discover(movies, q), page)
            "discover/tv" -> page(discover(series, q), page)
            "search/multi" -> q["query"]?.firstOrNull()?.trim().orEmpty().let { text ->
                page(sort((movies + series).filter { m ->
                    text.isNotEmpty() && listOf("title", "name", "original_title", "original_name").any { m.str(it)?.contains(text, ignoreCase = true) == true }
                }, "popularity.desc"), page, withType = true)
            }
            else -> when {
                item == null -> null
                p.size == 2 -> details(item, kind == "tv", q["append_to_response"]?.firstOrNull().orEmpty().split(','))
                p.size == 3 && p[2] == "images" -> images(item, allLanguages = true)
                p.size == 3 && p[2] in setOf("recommendations", "similar") ->
                    page(item.ints(p[2]).mapNotNull { id -> (if (kind == "movie") movies else series).find { it.get("id").asInt == id } }, page)
                p.size == 4 && p[2] == "season" -> season(item, p[3].toInt())
                else -> null
            }
        }
    }

    // TMDB's list syntax in a filter: "a,b" needs all of them, "a|b" any one.
    private fun matches(filters: List<String>?, have: Set<Int>) = filters.orEmpty().all { f ->
        if ('|' in f) f.split('|').any { it.trim().toIntOrNull() in have } else f.split(',').all { it.trim().toIntOrNull() in have }
    }

    private fun discover(items: List<JsonObject>, q: Map<String, List<String>>) = sort(items.filter {
        matches(q["with_genres"], it.ints("genre_ids")) && matches(q["with_companies"], it.ints("production_companies")) &&
            matches(q["with_networks"], it.ints("networks")) &&
            q["with_original_language"].orEmpty().all { lang -> it.str("original_language") == lang }
    }, q["sort_by"]?.firstOrNull() ?: "popularity.desc")

    // "field.desc" or "field.asc"; any *date field sorts by the release or first air date.
    private fun sort(items: List<JsonObject>, sortBy: String): List<JsonObject> {
        val field = sortBy.substringBeforeLast('.')
        val byField = if (field.endsWith("date")) compareBy<JsonObject> { it.str("release_date") ?: it.str("first_air_date") }
        else compareBy<JsonObject> { it.get(field)?.asDouble }
        return items.sortedWith(if (sortBy.endsWith(".asc")) byField else byField.reversed())
    }

    private fun page(items: List<JsonObject>, page: Int, withType: Boolean = false) = JsonObject().apply {
        addProperty("page", page)
        add("results", JsonArray().apply { items.drop((page - 1) * pageSize).take(pageSize).forEach { add(summary(it, withType)) } })
        addProperty("total_pages", (items.size + pageSize - 1) / pageSize)
        addProperty("total_results", items.size)
    }

    private fun summary(item: JsonObject, withType: Boolean = false) = JsonObject().apply {
        item.entrySet().filter { it.key in LIST_FIELDS }.forEach { add(it.key, it.value) }
        if (withType) addProperty("media_type", if (item.has("name")) "tv" else "movie")
    }

    private fun details(item: JsonObject, isTv: Boolean, append: List<String>) = summary(item).apply {
        add("genres", JsonArray().apply {
            item.ints("genre_ids").forEach { id -> add(JsonObject().apply { addProperty("id", id); add("name", genres.get("$id")) }) }
        })
        for (key in listOf("production_companies", "networks")) {
            // Companies and networks carry only their id in this stub, unlike TMDB, which also
            // gives name, logo_path and origin_country.
            add(key, JsonArray().apply { item.ints(key).forEach { id -> add(JsonObject().apply { addProperty("id", id) }) } })
        }
        if (isTv) add("seasons", JsonArray().apply {
            item.getAsJsonArray("seasons").map { it.asJsonObject }.forEach { s ->
                add(JsonObject().apply {
                    add("season_number", s.get("season_number"))
                    add("name", s.get("name"))
                    addProperty("episode_count", s.getAsJsonArray("episodes").size())
                })
            }
        }) else add("runtime", item.get("runtime"))
        if ("credits" in append) add("credits", JsonObject().apply {
            add("cast", JsonArray().apply {
                // Each cast entry has only name and order here, unlike TMDB, whose cast entries
                // also carry id, character and profile_path.
                item.getAsJsonArray("cast").forEachIndexed { i, name -> add(JsonObject().apply { add("name", name); addProperty("order", i) }) }
            })
            add("crew", item.get("crew"))
        })
        if ("videos" in append) add("videos", JsonObject().apply { add("results", item.get("videos")) })
        if ("images" in append) add("images", images(item, allLanguages = false))
    }

    // Without include_image_language TMDB hands back only English and language-less images.
    private fun images(item: JsonObject, allLanguages: Boolean) = JsonObject().apply {
        addProperty("id", item.get("id").asInt)
        add("logos", JsonArray().apply {
            item.getAsJsonArray("logos").map { it.asJsonObject }
                .filter { allLanguages || it.str("iso_639_1") == null || it.str("iso_639_1") == "en" }.forEach { add(it) }
        })
        // Posters and backdrops are always empty in this stub, unlike TMDB, which lists them; only
        // logos come from the catalogue.
        add("posters", JsonArray())
        add("backdrops", JsonArray())
    }

    private fun season(item: JsonObject, number: Int): JsonObject? {
        val s = item.getAsJsonArray("seasons").map { it.asJsonObject }.find { it.get("season_number").asInt == number } ?: return null
        val tvId = item.get("id").asInt
        return JsonObject().apply {
            add("name", s.get("name"))
            addProperty("season_number", number)
            add("episodes", JsonArray().apply {
                s.getAsJsonArray("episodes").map { it.asJsonObject }.forEachIndexed { i, ep ->
                    add(ep.deepCopy().apply {
                        // Episode ids, numbers and still paths are made up from position rather
                        // than taken from TMDB's own. For show 1399, the third episode of season 2
                        // gets id 1399*1000 + 2*100 + 2 + 1 = 1399203, episode_number 3 and still
                        // path /still_1399_2_3.jpg.
                        addProperty("id", tvId * 1000 + number * 100 + i + 1)
                        addProperty("season_number", number)
                        addProperty("episode_number", i + 1)
                        addProperty("still_path", "/still_${tvId}_${number}_${i + 1}.jpg")
                    })
                }
            })
        }
    }

    private fun JsonObject.str(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.ints(key: String) = getAsJsonArray(key)?.map { it.asInt }?.toSet() ?: emptySet()

    private companion object {
        val LIST_FIELDS = setOf(
            "id", "title", "original_title", "name", "original_name", "overview", "poster_path", "backdrop_path",
            "release_date", "first_air_date", "genre_ids", "vote_average", "popularity", "original_language"
        )
    }
}
