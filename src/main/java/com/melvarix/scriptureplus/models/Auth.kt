/*
 * Declares the Retrofit endpoints for user accounts: login, registration, profile updates, profile
 * image transfer, password changes and recovery, and subscriptions. As in Api, each method only
 * builds a Call<JsonElement> with per-call headers, and every POST body is a JsonObject except the
 * image upload. The username path parameters are encoded = true, so a username must already be
 * URL-safe when it is passed.
 */
package com.melvarix.scriptureplus.models

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface Auth {

    @POST("users/auth")
    fun login(@HeaderMap headers: Map<String, String>, @Body data: JsonObject): Call<JsonElement>

    @POST("users")
    fun createUser(@HeaderMap headers: Map<String, String>, @Body data: JsonObject): Call<JsonElement>

    @POST("users/{username}/update")
    fun updateUser(@HeaderMap headers: Map<String, String>,
                   @Path("username", encoded = true) username: String,
                   @Body data: JsonObject
    ): Call<JsonElement>

    /**
     * Both username and extension fill the path, so with extension "png" the request goes to
     * users/{username}/image.png; the response is still declared as JsonElement.
     */
    @GET("users/{username}/image.{extension}")
    fun downloadImage(@HeaderMap headers: Map<String, String>,
                   @Path("username", encoded = true) username: String,
                   @Path("extension", encoded = true) extension: String
    ): Call<JsonElement>

    /**
     * The body is an OkHttp RequestBody, which Retrofit sends as is without the JSON converter, so
     * the caller sets the content type when creating it.
     */
    @POST("users/{username}/image")
    fun uploadImage(@HeaderMap headers: Map<String, String>,
                    @Path("username", encoded = true) username: String,
                    @Body file: RequestBody
    ): Call<JsonElement>

    @POST("users/{username}/password")
    fun changePassword(@HeaderMap headers: Map<String, String>,
                    @Path("username", encoded = true) username: String,
                    @Body data: JsonObject
    ): Call<JsonElement>

    /**
     * This shares its path with updateSubscription; only the HTTP method distinguishes reading
     * from updating.
     */
    @GET("users/subscription/{username}")
    fun getAllSubscriptions(@HeaderMap headers: Map<String, String>,
                                        @Path("username", encoded = true) username: String): Call<JsonElement>

    @POST("users/subscription/{username}")
    fun updateSubscription(@HeaderMap headers: Map<String, String>,
                           @Path("username", encoded = true) username: String,
                            @Body data: JsonObject): Call<JsonElement>

    /**
     * Sends a JSON body and a locale query parameter in the same request.
     */
    @POST("users/password-recovery")
    fun passwordRecovery(@HeaderMap headers: Map<String, String>,
                           @Body data: JsonObject, @Query("locale") locale: String): Call<JsonElement>

    @POST("users/code")
    fun checkCode(@HeaderMap headers: Map<String, String>,
                           @Body data: JsonObject): Call<JsonElement>

    @POST("users/password-by-code")
    fun changePasswordByCode(@HeaderMap headers: Map<String, String>,
                           @Body data: JsonObject): Call<JsonElement>

}
