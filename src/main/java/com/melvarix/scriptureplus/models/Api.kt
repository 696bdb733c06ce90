/*
 * Declares the Retrofit endpoints for volumes, verses, searches, news, home data and reading
 * plans; each method only builds a Call<JsonElement>, which sends nothing until execute or enqueue
 * runs it. Headers come in as a map on every call, so the caller assembles any shared headers each
 * time, and responses stay untyped JsonElement trees for the consumer to parse. Every path
 * parameter is declared encoded = true, so its value goes into the URL verbatim and must already
 * be URL-safe, while query values are encoded by Retrofit.
 */
package com.melvarix.scriptureplus.models

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface Api {

    /**
     * The path is relative and resolved against the base URL of the Retrofit instance, and locale
     * is appended as ?locale=....
     */
    @GET("volumes")
    fun volumes(@HeaderMap headers: Map<String, String>,
                @Query("locale") locale: String
    ): Call<JsonElement>

    @GET("volumes/builds")
    fun volumesBuilds(@HeaderMap headers: Map<String, String>
    ): Call<JsonElement>

    /**
     * id_volume is a String here but an Int in verses; with encoded = true, a String value
     * containing a slash adds a path segment instead of being escaped.
     */
    @GET("volumes/{id_volume}")
    fun volumeId(@HeaderMap headers: Map<String, String>,
                 @Path("id_volume", encoded = true) id_volume: String,
                 @Query("locale") locale: String
    ): Call<JsonElement>

    @GET("verses/volumes/{id_volume}/versions/{id_version}")
    fun verses(@HeaderMap headers: Map<String, String>,
               @Path("id_volume", encoded = true) id_volume: Int,
               @Path("id_version", encoded = true) id_version: String
    ): Call<JsonElement>

    /**
     * Only the verse id varies in the path; the version segment is fixed in the template, unlike
     * verses, which takes the version as a parameter.
     */
    @GET("verses/{id_verse}/versions/BMC")
    fun verseContents(@HeaderMap headers: Map<String, String>,
               @Path("id_verse", encoded = true) id_verse: Int,
               @Query("locale") locale: String
    ): Call<JsonElement>

    /**
     * q is a query parameter, so Retrofit percent-encodes spaces and reserved characters in the
     * search text.
     */
    @GET("books/contents")
    fun bookContents(@HeaderMap headers: Map<String, String>,
                 @Query("locale") locale: String,
                 @Query("q") q: String
    ): Call<JsonElement>

    @GET("news")
    fun news(@HeaderMap headers: Map<String, String>,
             @Query("platform") platform: String,
             @Query("locale") locale: String
    ): Call<JsonElement>

    @GET("ngrams")
    fun ngrams(@HeaderMap headers: Map<String, String>,
             @Query("locale") locale: String
    ): Call<JsonElement>

    /**
     * date is sent as the given string without any formatting, so the caller must supply it in the
     * form the server expects.
     */
    @GET("home")
    fun home(@HeaderMap headers: Map<String, String>,
             @Query("locale") locale: String,
             @Query("date") date: String
    ): Call<JsonElement>

    @GET("search-chapters")
    fun searchChapter(@HeaderMap headers: Map<String, String>,
                                                      @Query("locale") locale: String): Call<JsonElement>

    /**
     * The six search-text and search-content methods from here down share the same query set
     * (version, locale, index, q, from, size) and differ only in path, so a new search type can
     * copy this signature. from and size are plain Ints written as decimal query values.
     */
    @GET("search-text-in-verses")
    fun searchTextVerses(@HeaderMap headers: Map<String, String>,
                                                     @Query("version") version: String,
                             @Query("locale") locale: String,
                             @Query("index") index: String,
                             @Query("q") q: String,
                             @Query("from") from: Int,
                             @Query("size") size: Int
    ): Call<JsonElement>

    @GET("search-text-in-chapters")
    fun searchTextChapter(@HeaderMap headers: Map<String, String>,
                                                      @Query("version") version: String,
                          @Query("locale") locale: String,
                          @Query("index") index: String,
                          @Query("q") q: String,
                          @Query("from") from: Int,
                          @Query("size") size: Int
    ): Call<JsonElement>

    @GET("search-historical-setting")
    fun searchHistoricalSettingContents(@HeaderMap headers: Map<String, String>,
                          @Query("version") version: String,
                          @Query("locale") locale: String,
                          @Query("index") index: String,
                          @Query("q") q: String,
                          @Query("from") from: Int,
                          @Query("size") size: Int
    ): Call<JsonElement>

    @GET("search-insights-contents")
    fun searchInsightsContents(@HeaderMap headers: Map<String, String>,
                          @Query("version") version: String,
                          @Query("locale") locale: String,
                          @Query("index") index: String,
                          @Query("q") q: String,
                          @Query("from") from: Int,
                          @Query("size") size: Int
    ): Call<JsonElement>

    @GET("search-media-contents")
    fun searchMediaContents(@HeaderMap headers: Map<String, String>,
                          @Query("version") version: String,
                          @Query("locale") locale: String,
                          @Query("index") index: String,
                          @Query("q") q: String,
                          @Query("from") from: Int,
                          @Query("size") size: Int
    ): Call<JsonElement>

    @GET("search-reading-plans")
    fun searchReadingPlansContents(@HeaderMap headers: Map<String, String>,
                          @Query("version") version: String,
                          @Query("locale") locale: String,
                          @Query("index") index: String,
                          @Query("q") q: String,
                          @Query("from") from: Int,
                          @Query("size") size: Int
    ): Call<JsonElement>

    /**
     * The Kotlin parameter names differ from the wire names: code fills the id_snippet path
     * segment, languageCode is sent as locale, and cache is sent as jumpCache, with the Boolean
     * written as true or false.
     */
    @GET("snippet/{id_snippet}")
    fun snippet(@HeaderMap headers: Map<String, String>,
                          @Path("id_snippet", encoded = true) code: String,
                          @Query("locale") languageCode: String,
                          @Query("jumpCache") cache: Boolean
    ): Call<JsonElement>

    @GET("plans")
    fun plansTopical(@HeaderMap headers: Map<String, String>,
                @Query("locale") locale: String
    ): Call<JsonElement>

    /**
     * id_plan is an Int, so only its decimal digits go into the path and encoded = true makes no
     * difference for it.
     */
    @GET("plans/{id_plan}/sections")
    fun plansSections(@HeaderMap headers: Map<String, String>,
                     @Path("id_plan", encoded = true) id_plan: Int,
                        @Query("locale") locale: String
    ): Call<JsonElement>

    @GET("plans/{id_plan}/sections/{id_section}/contents")
    fun plansSectionsContents(@HeaderMap headers: Map<String, String>,
                     @Path("id_plan", encoded = true) id_plan: Int,
                     @Path("id_section", encoded = true) id_section: Int,
                              @Query("locale") locale: String
    ): Call<JsonElement>

    /**
     * This is the only DELETE here; the path keeps its trailing slash, so the request goes to
     * .../user/ exactly as written.
     */
    @DELETE("plans/{id_plan}/user/")
    fun planUserDelete(@HeaderMap headers: Map<String, String>,
                          @Path("id_plan", encoded = true) id_plan: Int
    ): Call<JsonElement>

    /**
     * The POST methods send the JsonObject as the request body through the converter registered on
     * the Retrofit instance, and it is serialized when the request is built.
     */
    @POST("plans/{id_plan}/user/plan-date/")
    fun planUserUpdateStartDate(@HeaderMap headers: Map<String, String>,
                       @Path("id_plan", encoded = true) id_plan: Int,
                       @Body body: JsonObject
    ): Call<JsonElement>

    @POST("plans/{id_plan}/contents/completion")
    fun plansContentsCompletion(@HeaderMap headers: Map<String, String>,
                       @Path("id_plan", encoded = true) id_plan: Int,
                       @Body body: JsonObject
    ): Call<JsonElement>

    @POST("plans/{id_plan}/rating")
    fun plansRating(@HeaderMap headers: Map<String, String>,
                        @Path("id_plan", encoded = true) id_plan: Int,
                        @Body body: JsonObject
    ): Call<JsonElement>

}
