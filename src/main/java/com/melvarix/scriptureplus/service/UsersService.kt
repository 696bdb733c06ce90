package com.melvarix.scriptureplus.service

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melvarix.scriptureplus.alarms.ReminderManager
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.SingletonHttpClient
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.doAsync
import com.melvarix.scriptureplus.commons.uiThread
import com.melvarix.scriptureplus.models.Auth
import com.melvarix.scriptureplus.models.User
import com.newrelic.agent.android.NewRelic

import io.realm.Realm

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import java.io.File
import java.net.URLEncoder
import java.util.UUID

/**
 * The account: log in, register, recover and change the password, profile and photo. The session
 * lives in the preferences "token" (sent by AppRun.headers), "user" (the username), "password" and
 * "auto" (an anonymous user made by autoCreateUser), and a logged-in user's profile in the Realm
 * User. Callbacks run on the UI thread; a request that fails on the way ends in its error callback.
 */
object UsersService {

    private val crashLogger: (Throwable) -> Unit = { it.printStackTrace() }
    /**
     * Opened on the UI thread: reads happen there and writes are posted back there.
     */
    private val realmInstance: Realm by lazy { Realm.getDefaultInstance() }

    private fun auth(): Auth = Retrofit.Builder()
            .client(SingletonHttpClient.instance!!)
            .baseUrl("https://auth.service.example/api/V1.0/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(Auth::class.java)

    // The username goes into the path as it is (encoded = true), so it is encoded here.
    private fun path(username: String?) = URLEncoder.encode(username ?: "", "UTF-8")

    /**
     * Runs request off the UI thread; a 2xx answer goes to onSuccess with its body, anything else
     * (offline, refused, failed on the way) to onError with the server's "error" text if it sent one.
     */
    private fun call(request: (Auth) -> Response<JsonElement>, onSuccess: (JsonObject) -> Unit, onError: (String?) -> Unit) {
        if (!AppRun.verifyInternetConnection()) {
            onError(null)
            return
        }
        doAsync({ crashLogger(it); uiThread { onError(null) } }) {
            val response = request(auth())
            if (response.isSuccessful) {
                val body = response.body()!!.asJsonObject
                uiThread { onSuccess(body) }
            } else {
                val error = try {
                    JsonParser.parseString(response.errorBody()?.string()).asJsonObject["error"]?.asString
                } catch (e: Exception) {
                    null
                }
                uiThread { onError(error) }
            }
        }
    }

    // region Session
    val isLoggedIn: Boolean
        @JvmName("isLoggedInValue") get() = isLoggedIn()

    /**
     * Only a user who logged in or registered counts; the anonymous user does not.
     */
    fun isLoggedIn(): Boolean = getCurrentUser() != null

    val currentUser: User?
        @JvmName("currentUserValue") get() = getCurrentUser()

    fun getCurrentUser(): User? = realmInstance.where(User::class.java).findFirst()

    fun login(email: String, password: String, onSuccess: () -> Unit, onError: () -> Unit) {
        authenticate(email, password, false, {
            FirebaseEvent.login("email")
            onSuccess()
        }, {
            FirebaseEvent.authFails("login", email)
            onError()
        })
    }

    /**
     * Logs in again with the stored credentials, which renews the token.
     */
    fun reLogin(onSuccess: () -> Unit, onError: () -> Unit) {
        val email = getCurrentUser()?.email ?: AppRun.getPreferenceString("user")
        val password = AppRun.getPreferenceString("password")
        if (email == null || password == null) {
            onError()
            return
        }
        authenticate(email, password, AppRun.getPreferenceBoolean("auto", false) == true, onSuccess, onError)
    }

    private fun authenticate(email: String, password: String, auto: Boolean, onSuccess: () -> Unit, onError: () -> Unit) {
        val data = JsonObject()
        data.addProperty("email", email)
        data.addProperty("password", password)
        call({ it.login(AppRun.headers, data).execute() }, {
            saveSession(it, password, auto)
            onSuccess()
        }, { onError() })
    }

    /**
     * auto marks the anonymous user of autoCreateUser. A taken email gives onError exactly the
     * server's text, "User already exist".
     */
    fun register(name: String, lastName: String, email: String, password: String, auto: Boolean,
                 onSuccess: () -> Unit, onError: (String?) -> Unit) {
        val data = JsonObject()
        data.addProperty("name", name)
        data.addProperty("last_name", lastName)
        data.addProperty("email", email)
        data.addProperty("password", password)
        data.addProperty("auto", auto)
        call({ it.createUser(AppRun.headers, data).execute() }, {
            saveSession(it, password, auto)
            if (!auto) FirebaseEvent.signUp("email")
            onSuccess()
        }, onError)
    }

    /**
     * An anonymous account of generated credentials, so requests go with a token of their own
     * while nobody is logged in.
     */
    fun autoCreateUser(onSuccess: () -> Unit, onError: () -> Unit) {
        val id = UUID.randomUUID().toString()
        register("Anonymous", "", "$id@anonymous.example", UUID.randomUUID().toString(), true, onSuccess, { onError() })
    }

    /**
     * Forgets the session, the profile and the reminders set under it.
     */
    fun logout() {
        ReminderManager().deleteAllReminders(Application.instance)
        realmInstance.executeTransaction {
            it.where(User::class.java).findAll().deleteAllFromRealm()
        }
        arrayOf("token", "user", "password", "auto").forEach { AppRun.destroyPreference(it) }
        FirebaseEvent.logout()
    }

    private fun saveSession(body: JsonObject, password: String, auto: Boolean) {
        val user = body["user"].asJsonObject
        AppRun.setPreferenceString("token", body["token"].asString)
        AppRun.setPreferenceString("user", user["username"].asString)
        AppRun.setPreferenceString("password", password)
        AppRun.setPreferenceBoolean("auto", auto)
        realmInstance.executeTransaction { realm ->
            realm.where(User::class.java).findAll().deleteAllFromRealm()
            if (!auto) {
                realm.createObject(User::class.java).apply {
                    username = user["username"].asString
                    email = user["email"]?.asString ?: ""
                    name = user["name"]?.asString ?: ""
                    last_name = user["last_name"]?.asString ?: ""
                }
            }
        }
        if (!auto) setUserNewRelic()
    }

    fun setUserNewRelic() {
        getCurrentUser()?.let { NewRelic.setUserId(it.username) }
    }
    // endregion

    // region Profile
    fun saveUser(user: User?, name: String, lastName: String, email: String, success: () -> Unit, error: () -> Unit) {
        val data = JsonObject()
        data.addProperty("name", name)
        data.addProperty("last_name", lastName)
        data.addProperty("email", email)
        call({ it.updateUser(AppRun.headers, path(user?.username), data).execute() }, { body ->
            if (body["success"]?.asBoolean == true) {
                realmInstance.executeTransaction {
                    getCurrentUser()?.apply {
                        this.name = name
                        this.last_name = lastName
                        this.email = email
                    }
                }
                FirebaseEvent.updateUser("profile")
                success()
            } else error()
        }, { error() })
    }

    /**
     * The current password is checked by the caller against the preference "password", which is
     * updated here.
     */
    fun changePassword(user: User?, password: String, onSuccess: () -> Unit, onError: () -> Unit) {
        val data = JsonObject()
        data.addProperty("password", password)
        call({ it.changePassword(AppRun.headers, path(user?.username), data).execute() }, { body ->
            if (body["success"]?.asBoolean == true) {
                AppRun.setPreferenceString("password", password)
                FirebaseEvent.updateUser("password")
                onSuccess()
            } else onError()
        }, { onError() })
    }

    /**
     * The image goes as JSON {"image": base64, "type": mime}; once stored it is also kept on the
     * device for getLocalImage.
     */
    fun uploadImage(username: String?, image: String, type: String, onSuccess: () -> Unit, onError: () -> Unit) {
        val data = JsonObject()
        data.addProperty("image", image)
        data.addProperty("type", type)
        val body = data.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        call({ it.uploadImage(AppRun.headers, path(username), body).execute() }, { answer ->
            if (answer["success"]?.asBoolean == true) {
                imageFile(username).writeBytes(Base64.decode(image, Base64.DEFAULT))
                onSuccess()
            } else onError()
        }, { onError() })
    }

    fun getImage(username: String, onSuccess: (Bitmap) -> Unit, onError: () -> Unit) {
        call({ it.downloadImage(AppRun.headers, path(username), "png").execute() }, { body ->
            val bytes = Base64.decode(body["image"].asString, Base64.DEFAULT)
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            if (bitmap != null) {
                imageFile(username).writeBytes(bytes)
                onSuccess(bitmap)
            } else onError()
        }, { onError() })
    }

    fun getLocalImage(username: String, onSuccess: (Bitmap) -> Unit, onError: () -> Unit) {
        val file = imageFile(username)
        val bitmap = if (file.exists()) BitmapFactory.decodeFile(file.path) else null
        if (bitmap != null) onSuccess(bitmap) else onError()
    }

    private fun imageFile(username: String?) = File(Application.instance.filesDir, "user_image_" + path(username))
    // endregion

    // region Password recovery
    fun resetPassword(email: String, onSuccess: () -> Unit, onError: () -> Unit) {
        val data = JsonObject()
        data.addProperty("email", email)
        call({ it.passwordRecovery(AppRun.headers, data, OptionsService.language).execute() }, { onSuccess() }, { onError() })
    }

    /**
     * A right code gives the one-time token that resetPasswordByToken needs.
     */
    fun checkCode(code: String, email: String, onSuccess: (String) -> Unit, onError: () -> Unit) {
        val data = JsonObject()
        data.addProperty("email", email)
        data.addProperty("code", code)
        call({ it.checkCode(AppRun.headers, data).execute() }, { body ->
            val token = body["token"]?.asString
            if (token != null) onSuccess(token) else onError()
        }, { onError() })
    }

    fun resetPasswordByToken(password: String, email: String?, token: String?, onSuccess: () -> Unit, onError: () -> Unit) {
        val data = JsonObject()
        data.addProperty("email", email)
        data.addProperty("token", token)
        data.addProperty("password", password)
        call({ it.changePasswordByCode(AppRun.headers, data).execute() }, { body ->
            if (body["success"]?.asBoolean == true) onSuccess() else onError()
        }, { onError() })
    }
    // endregion
}
