// Stands in for the stream site's web API that MovieBoxScraper calls (MovieBoxScraper.apiBase):
// GET /home (feed with trailers, session token in the x-user header), POST /subject/search,
// GET /detail, GET /subject/play and GET /subject/download, all computed from
// stubs/data/moviebox/catalogue.json; the media and caption files its URLs name are served from
// stubs/data/moviebox/files/.
package com.example.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLConnection
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

fun JSONArray?.objects(): List<JSONObject> = if (this == null) emptyList() else (0 until length()).map { getJSONObject(it) }

/** An HTTP server on 127.0.0.1 answering from the catalogue file and serving the files beside it. */
abstract class CatalogueServer(private val dataDir: File) {
    private lateinit var server: HttpServer
    lateinit var baseUrl: String
    protected val catalogue = JSONObject(File(dataDir, "catalogue.json").readText())
    protected val titles = catalogue.getJSONArray("titles").objects()

    /** Starts on a free port and returns the base URL. */
    fun start(): String {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            try {
                respond(ex)
            } catch (e: Exception) {
                send(ex, 500, "text/plain", e.toString().toByteArray())
            } finally {
                ex.close()
            }
        }
        server.start()
        baseUrl = "http://127.0.0.1:${server.address.port}"
        return baseUrl
    }

    fun stop() = server.stop(0)

    private fun respond(ex: HttpExchange) {
        val path = ex.requestURI.path
        val file = File(dataDir, "files/" + path.removePrefix("/files/"))
        if (path.startsWith("/files/") && file.isFile) {
            return send(ex, 200, URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream", file.readBytes())
        }
        val query = ex.requestURI.query.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val json = answer(ex, path.trim('/').split('/'), query)
        if (json == null) send(ex, 404, "text/plain", "not found".toByteArray())
        else send(ex, 200, "application/json; charset=utf-8", json.toString().toByteArray())
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        ex.responseBody.write(body)
    }

    /** The JSON answer for a path's segments and query, or null for a 404. */
    protected abstract fun answer(ex: HttpExchange, path: List<String>, query: Map<String, String>): Any?

    protected fun fileUrl(name: String) = "$baseUrl/files/$name"

    /** A dub's video: a movie has one, a series one per season and episode. */
    protected fun video(title: JSONObject, dub: JSONObject, se: Int, ep: Int): JSONObject? =
        dub.getJSONArray("videos").objects()
            .firstOrNull { title.getInt("subjectType") == 1 || (it.getInt("se") == se && it.getInt("ep") == ep) }
}

class MovieBoxStandIn(dataDir: File = File("stubs/data/moviebox")) : CatalogueServer(dataDir) {
    /** Each dub is a subject of its own: (title, dub). */
    private val subjects = titles.flatMap { t -> t.getJSONArray("dubs").objects().map { t to it } }

    override fun answer(ex: HttpExchange, path: List<String>, query: Map<String, String>): Any? {
        val subject = subjects.firstOrNull { (_, d) ->
            d.getString("subjectId") == query["subjectId"] || d.getString("detailPath") == query["detailPath"]
        }
        val se = query["se"]?.toIntOrNull() ?: 0
        val ep = query["ep"]?.toIntOrNull() ?: 0
        return when (path.joinToString("/")) {
            "home" -> {
                ex.responseHeaders.set("x-user", JSONObject().put("token", UUID.randomUUID().toString()).toString())
                data(JSONObject().put("operatingList", JSONArray(catalogue.getJSONArray("home").objects().map { section ->
                    val paths = section.getJSONArray("subjects").let { a -> (0 until a.length()).map(a::getString) }
                    JSONObject().put("title", section.getString("title")).put("subjects",
                        JSONArray(subjects.filter { it.second.getString("detailPath") in paths }.map { (t, d) -> subjectJson(t, d) }))
                })))
            }
            "subject/search" -> {
                val body = JSONObject(ex.requestBody.readBytes().decodeToString())
                val keyword = body.optString("keyword").trim()
                val type = body.optInt("subjectType")
                val perPage = body.optInt("perPage", 15)
                val found = titles.filter {
                    keyword.isNotBlank() && it.getString("title").contains(keyword, ignoreCase = true) &&
                        (type == 0 || it.getInt("subjectType") == type)
                }.map { subjectJson(it, it.getJSONArray("dubs").getJSONObject(0)) }
                data(JSONObject().put("items", JSONArray(found.drop((body.optInt("page", 1) - 1) * perPage).take(perPage))))
            }
            "detail" -> subject?.let { (t, d) ->
                data(JSONObject().put("subject", subjectJson(t, d).put("dubs", JSONArray(t.getJSONArray("dubs").objects().map {
                    JSONObject().put("subjectId", it.getString("subjectId")).put("lanName", it.getString("lanName"))
                        .put("lanCode", it.getString("lanCode")).put("detailPath", it.getString("detailPath"))
                }))))
            }
            "subject/play" -> subject?.let { (t, d) ->
                val v = video(t, d, se, ep)
                data(JSONObject()
                    .put("streams", JSONArray(v?.optJSONArray("streams").objects().map {
                        JSONObject().put("url", fileUrl(it.getString("file"))).put("resolutions", it.getString("resolution"))
                            .put("format", it.getString("file").substringAfterLast('.').uppercase()).put("size", it.getLong("size"))
                    }))
                    .put("captions", JSONArray(v?.optJSONArray("captions").objects().map {
                        JSONObject().put("url", fileUrl(it.getString("file"))).put("lanName", it.getString("lanName")).put("lan", it.getString("lan"))
                    })))
            }
            "subject/download" -> subject?.let { (t, d) ->
                data(JSONObject().put("downloads", JSONArray(video(t, d, se, ep)?.optJSONArray("downloads").objects().map {
                    JSONObject().put("url", fileUrl(it.getString("file"))).put("resolution", it.getString("resolution")).put("size", it.getLong("size"))
                })))
            }
            else -> null
        }
    }

    private fun data(data: JSONObject) = JSONObject().put("code", 0).put("data", data)

    private fun subjectJson(t: JSONObject, d: JSONObject) = JSONObject()
        .put("subjectId", d.getString("subjectId")).put("detailPath", d.getString("detailPath"))
        .put("title", t.getString("title")).put("description", t.getString("description"))
        .put("subjectType", t.getInt("subjectType")).put("releaseDate", t.getString("releaseDate"))
        .put("trailer", JSONObject().put("videoAddress", JSONObject().put("url", fileUrl(t.getString("trailer")))))
}
