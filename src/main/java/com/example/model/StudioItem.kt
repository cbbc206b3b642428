package com.example.model

data class StudioItem(
    val id: String,
    val name: String,
    val logoPath: String, // TMDb logo path or absolute URL
    val category: StudioCategory,
    val networkId: Int? = null,
    val companyId: Int? = null,
    val networkQuery: String? = null, // Pipe-separated IDs for multiple networks
    val companyQuery: String? = null, // Pipe-separated IDs for multiple companies
    val originCountry: String = "US",
    val description: String = ""
) {
    val fullLogoUrl: String
        get() = if (logoPath.startsWith("http")) logoPath else "https://image.tmdb.org/t/p/w500$logoPath"

    /**
     * A multi-ID query wins: HBO / Max yields "49|3186", not "49".
     */
    val effectiveNetworkParam: String?
        get() = networkQuery ?: networkId?.toString()

    val effectiveCompanyParam: String?
        get() = companyQuery ?: companyId?.toString()
}
