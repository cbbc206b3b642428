/*
 * Holds the shapes Gson fills from TmdbApiService's responses: pages of titles, a title's details
 * with its appended credits, videos, images and seasons, and a season's episodes.
 */
package com.example.data.api

import com.google.gson.annotations.SerializedName

// TMDB v3 JSON, read with snake_case field naming; only the fields the app reads. Every field has a
// default, so a missing one keeps it.

data class TmdbPageResponse(val results: List<TmdbMediaDto> = emptyList())

/**
 * Carries both the movie fields (title, releaseDate) and the series fields (name, firstAirDate),
 * since one page can hold either; mediaType, when TMDB sends it, says which.
 */
data class TmdbMediaDto(
    val id: Int = 0,
    val mediaType: String? = null,
    val title: String? = null,
    val name: String? = null,
    val originalTitle: String? = null,
    val originalName: String? = null,
    val overview: String? = null,
    val posterPath: String? = null,
    val backdropPath: String? = null,
    val releaseDate: String? = null,
    val firstAirDate: String? = null,
    val genreIds: List<Int>? = null,
    val voteAverage: Double? = null
)

/**
 * credits, videos and images are filled only when requested through append_to_response; otherwise
 * they stay null.
 */
data class TmdbDetailsDto(
    val overview: String? = null,
    val posterPath: String? = null,
    val backdropPath: String? = null,
    val runtime: Int? = null,
    val genres: List<TmdbGenreDto>? = null,
    val credits: TmdbCreditsDto? = null,
    val videos: TmdbVideosDto? = null,
    val images: TmdbImagesDto? = null,
    val seasons: List<TmdbSeasonDto>? = null
)

data class TmdbGenreDto(val name: String = "")

data class TmdbCreditsDto(val cast: List<TmdbPersonDto>? = null, val crew: List<TmdbPersonDto>? = null)

data class TmdbPersonDto(val name: String = "", val job: String? = null)

data class TmdbVideosDto(val results: List<TmdbVideoDto>? = null)

data class TmdbVideoDto(val key: String = "", val type: String? = null)

data class TmdbImagesDto(val logos: List<TmdbImageDto>? = null)

/**
 * Needed because the underscore naming policy splits only at capital letters, so iso6391 alone
 * would never match iso_639_1.
 */
data class TmdbImageDto(val filePath: String? = null, @SerializedName("iso_639_1") val iso6391: String? = null)

data class TmdbSeasonDto(val seasonNumber: Int = 0, val name: String? = null)

data class TmdbSeasonDetailsDto(val name: String? = null, val episodes: List<TmdbEpisodeDto> = emptyList())

data class TmdbEpisodeDto(
    val id: Int = 0,
    val seasonNumber: Int = 0,
    val episodeNumber: Int = 0,
    val name: String? = null,
    val overview: String? = null,
    val airDate: String? = null,
    val runtime: Int? = null,
    val stillPath: String? = null
)
