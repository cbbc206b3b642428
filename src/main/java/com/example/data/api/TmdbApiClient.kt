/*
 * Reaches TMDB's v3 API. apiService is a Retrofit interface whose suspend calls each return a
 * parsed DTO, with the API key passed on every call. The image helpers turn TMDB's relative paths
 * into full CDN URLs at fixed widths. genreMap and getGenreIdByName turn genre names into ids for
 * the discover queries, and the two trailer helpers fetch a title's videos and pick one key.
 * Callers should read apiService afresh on each use, since changing baseUrl swaps it for a new
 * instance.
 */
package com.example.data.api

import com.example.BuildConfig
import com.google.gson.FieldNamingPolicy
import com.google.gson.GsonBuilder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * TMDB v3 through Retrofit. baseUrl is a setting: setting it rebuilds apiService, so a run can be
 * pointed at another server (the tests point it at the stand-in on 127.0.0.1).
 */
object TmdbApiClient {
    // Written into BuildConfig by the build from the tmdb.api.key property; empty by default.
    val API_KEY: String = BuildConfig.TMDB_API_KEY

    /**
     * Declared before apiService because that field's initializer reads it. The setter runs on
     * every assignment, even of the same value; the initial value never passes through it.
     */
    var baseUrl = "https://api.themoviedb.org/3/"
        set(value) {
            field = value
            // Any caller still holding the earlier service keeps talking to the old server.
            apiService = create(value)
        }

    var apiService: TmdbApiService = create(baseUrl)
        private set

    /**
     * Retrofit rejects a base URL that does not end in "/", so a new baseUrl must keep the slash.
     * The naming policy maps fields such as posterPath to poster_path.
     */
    private fun create(url: String): TmdbApiService = Retrofit.Builder()
        .baseUrl(url)
        .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create()))
        .build()
        .create(TmdbApiService::class.java)

    // A blank path has no image; a full URL (an item's own image) is kept as it is.
    private fun imageUrl(size: String, path: String?): String? = when {
        // Null, empty and whitespace-only paths all give null, so each public helper below picks
        // its own fallback.
        path.isNullOrBlank() -> null
        // A path already starting with http is returned untouched. Otherwise, for example, size
        // w500 and path /abc.jpg append w500/abc.jpg to the fixed image base, with the path
        // supplying the slash after the size.
        path.startsWith("http") -> path
        else -> "https://image.tmdb.org/t/p/$size$path"
    }

    /**
     * Gives an empty string, not null, when there is no poster.
     */
    fun getPosterUrl(path: String?): String = imageUrl("w500", path) ?: ""

    /**
     * With no backdrop the poster is used at w500, and with neither the result is empty. For
     * example, backdrop null and poster /p.jpg give the w500 poster URL.
     */
    fun getBackdropUrl(backdropPath: String?, posterPath: String?): String = imageUrl("w1280", backdropPath) ?: getPosterUrl(posterPath)

    /**
     * Unlike the poster and still helpers, returns null rather than an empty string when there is
     * no logo.
     */
    fun getLogoUrl(path: String?): String? = imageUrl("w500", path)

    fun getStillUrl(path: String?): String = imageUrl("w300", path) ?: ""

    // TMDB's movie and series genre ids; the names are the ones the app's genre rows match.
    val genreMap: Map<Int, String> = mapOf(
        28 to "Action", 12 to "Adventure", 16 to "Animation", 35 to "Comedy", 80 to "Crime", 99 to "Documentary",
        18 to "Drama", 10751 to "Family", 14 to "Fantasy", 36 to "History", 27 to "Horror", 10402 to "Music",
        9648 to "Mystery", 10749 to "Romance", 878 to "Sci-Fi", 10770 to "TV Movie", 53 to "Thriller", 10752 to "War",
        37 to "Western", 10759 to "Action & Adventure", 10762 to "Kids", 10763 to "News", 10764 to "Reality",
        10765 to "Sci-Fi & Fantasy", 10766 to "Soap", 10767 to "Talk", 10768 to "War & Politics"
    )

    /**
     * Every genre id whose name holds the given one, joined with "|" (TMDB's "or"), so "Action"
     * also finds the series genre "Action & Adventure"; null when none does.
     */
    fun getGenreIdByName(name: String): String? =
        genreMap.filterValues { it.contains(name, ignoreCase = true) }.keys.joinToString("|").ifEmpty { null }

    /**
     * The YouTube key of a title's first Trailer in its TMDB videos; null when it has none or the
     * request fails.
     */
    suspend fun fetchTrailer(tmdbId: Int, apiKey: String): String? = runCatching {
        // Asks only for videos, so credits and images stay null. The first video whose type is
        // exactly "Trailer" wins, and any HTTP or parse error becomes null. A Trailer entry
        // without a key yields the empty default, not null.
        apiService.getMovieDetails(tmdbId, apiKey, "videos").videos?.results?.find { it.type == "Trailer" }?.key
    }.getOrNull()

    suspend fun fetchTVTrailer(tmdbId: Int, apiKey: String): String? = runCatching {
        apiService.getTvDetails(tmdbId, apiKey, "videos").videos?.results?.find { it.type == "Trailer" }?.key
    }.getOrNull()
}

/**
 * Each call suspends until the response is parsed. Retrofit throws HttpException for a non-2xx
 * response, which fetchTrailer's runCatching turns into null.
 */
interface TmdbApiService {
    @GET("movie/popular")
    suspend fun getPopularMovies(@Query("api_key") apiKey: String, @Query("page") page: Int = 1): TmdbPageResponse

    @GET("tv/popular")
    suspend fun getPopularSeries(@Query("api_key") apiKey: String, @Query("page") page: Int = 1): TmdbPageResponse

    @GET("movie/now_playing")
    suspend fun getFeaturedMovies(@Query("api_key") apiKey: String, @Query("page") page: Int = 1): TmdbPageResponse

    @GET("movie/top_rated")
    suspend fun getTopRatedMovies(@Query("api_key") apiKey: String, @Query("page") page: Int = 1): TmdbPageResponse

    @GET("movie/upcoming")
    suspend fun getUpcomingMovies(@Query("api_key") apiKey: String, @Query("page") page: Int = 1): TmdbPageResponse

    @GET("tv/on_the_air")
    suspend fun getOnTheAirTv(@Query("api_key") apiKey: String, @Query("page") page: Int = 1): TmdbPageResponse

    /**
     * Mixes movies and series in one list; each item's mediaType tells them apart.
     */
    @GET("trending/all/week")
    suspend fun getTrendingAll(@Query("api_key") apiKey: String, @Query("page") page: Int = 1): TmdbPageResponse

    /**
     * Retrofit leaves out any query parameter passed as null, so only the filters actually given
     * reach TMDB.
     */
    @GET("discover/movie")
    suspend fun discoverMovies(
        @Query("api_key") apiKey: String,
        @Query("with_genres") genreId: String? = null,
        @Query("with_genres") genreIds: String? = null,
        @Query("with_companies") company: String? = null,
        @Query("sort_by") sortBy: String? = null,
        @Query("page") page: Int = 1
    ): TmdbPageResponse

    /**
     * Series discovery can also filter by original language and network; each null argument is
     * left off the URL.
     */
    @GET("discover/tv")
    suspend fun discoverTv(
        @Query("api_key") apiKey: String,
        @Query("with_genres") genreIds: String? = null,
        @Query("with_original_language") originalLanguage: String? = null,
        @Query("with_companies") company: String? = null,
        @Query("with_networks") network: String? = null,
        @Query("sort_by") sortBy: String? = null,
        @Query("page") page: Int = 1
    ): TmdbPageResponse

    /**
     * Retrofit URL-encodes the query text, so spaces and symbols can be passed as typed.
     */
    @GET("search/multi")
    suspend fun searchMulti(@Query("api_key") apiKey: String, @Query("query") query: String, @Query("page") page: Int = 1): TmdbPageResponse

    /**
     * The default append_to_response fills credits, videos and images in the same request;
     * fetchTrailer narrows it to videos.
     */
    @GET("movie/{id}")
    suspend fun getMovieDetails(
        @Path("id") id: Int,
        @Query("api_key") apiKey: String,
        @Query("append_to_response") appendToResponse: String = "credits,videos,images"
    ): TmdbDetailsDto

    @GET("tv/{id}")
    suspend fun getTvDetails(
        @Path("id") id: Int,
        @Query("api_key") apiKey: String,
        @Query("append_to_response") appendToResponse: String = "credits,videos,images"
    ): TmdbDetailsDto

    @GET("tv/{id}/season/{season}")
    suspend fun getTvSeasonDetails(@Path("id") id: Int, @Path("season") season: Int, @Query("api_key") apiKey: String): TmdbSeasonDetailsDto

    @GET("movie/{id}/images")
    suspend fun getMovieImages(@Path("id") id: Int, @Query("api_key") apiKey: String): TmdbImagesDto

    @GET("tv/{id}/images")
    suspend fun getTvImages(@Path("id") id: Int, @Query("api_key") apiKey: String): TmdbImagesDto

    @GET("movie/{id}/recommendations")
    suspend fun getMovieRecommendations(@Path("id") id: Int, @Query("api_key") apiKey: String): TmdbPageResponse

    @GET("movie/{id}/similar")
    suspend fun getSimilarMovies(@Path("id") id: Int, @Query("api_key") apiKey: String): TmdbPageResponse

    @GET("tv/{id}/recommendations")
    suspend fun getTvRecommendations(@Path("id") id: Int, @Query("api_key") apiKey: String): TmdbPageResponse

    @GET("tv/{id}/similar")
    suspend fun getSimilarTv(@Path("id") id: Int, @Query("api_key") apiKey: String): TmdbPageResponse
}
