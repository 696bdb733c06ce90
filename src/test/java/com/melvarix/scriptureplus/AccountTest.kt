/*
 * Exercises the account flows (log-in, registration, password recovery and change, profile and
 * photo editing, log-out, the post-login profile popup and the login gate) by driving real
 * activities under Robolectric. Results are checked in the UI and also straight on the server over
 * HTTP. The helpers at the end create users with newUser, sign them in through UsersService with
 * logIn, and call the server with request, status and stub, so a test can set up or read back
 * state without going through the screens. Every account gets an address made unique with
 * System.nanoTime and the shared password field, so tests never reuse an address on the server
 * that AppTest starts once for the whole run.
 */
package com.melvarix.scriptureplus

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.melvarix.scriptureplus.alarms.ReminderManager
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.service.SubscriptionService
import com.melvarix.scriptureplus.service.UsersService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Date

class AccountTest : AppTest() {

    /**
     * Shared by newUser, logIn and login so every account made here can be signed in with it. The
     * tests below expect 123456 to pass the size rule and 12345 or "12345 " to fail it, and this
     * value passes.
     */
    private val password = "secret1"

    // ---- jobs

    @Test
    fun logInFromTheDrawer() {
        val home = startApp()
        // The first sync signs in anonymously; that token is kept to show later that logging in
        // replaces it.
        waitUntil { AppRun.getPreferenceString("token") != null }
        val anonymousToken = AppRun.getPreferenceString("token")
        val account = drawer(home, R.id.nav_item_account, AccountActivity::class.java)
        assertTrue(texts(account).contains(string(R.string.la_profile_title)))

        // With no one logged in, row 0 of actionList opens the login screen and row 1 opens
        // registration.
        clickItem(account.findViewById(R.id.actionList), 0)
        val login = follow(account, AccountLoginActivity::class.java)
        login.findViewById<EditText>(R.id.email).setText("demo@example.com")
        login.findViewById<EditText>(R.id.password).setText("demo123")
        login.findViewById<Button>(R.id.btn_login).performClick()
        // The login screen finishes itself once the server has accepted the credentials.
        waitUntil { login.isFinishing }

        // Robolectric doesn't bring the account screen back when login finishes, so its pause and
        // resume are run to make it reload the user.
        backTo(account)
        waitUntil { texts(account).containsAll(listOf("Demo", "Reader", "demo@example.com")) }
        // the user's own token now goes with every request
        val token = AppRun.getPreferenceString("token")
        assertNotEquals(anonymousToken, token)
        // AppRun.headers is what requests carry, so this checks that the new token is sent as a
        // bearer token and not only stored.
        assertEquals("Bearer $token", AppRun.headers["Authorization"])
    }

    @Test
    fun registerWithTheNewsletterDeclined() {
        val account = launch(AccountActivity::class.java)
        clickItem(account.findViewById(R.id.actionList), 1)
        val register = follow(account, AccountRegisterV2Activity::class.java)
        val email = uniqueEmail()
        fill(register, R.id.first_name to "Ann", R.id.last_name to "Lee", R.id.email to email, R.id.email_confirm to email,
            R.id.password to password, R.id.password_confirm to password)
        // Tapping the newsletter label turns the subscription off; both the local subscription 1
        // and the server's copy are then expected to say false.
        register.findViewById<TextView>(R.id.txt_receive).performClick()
        register.findViewById<Button>(R.id.btn_register).performClick()
        waitUntil { register.isFinishing }

        assertEquals(email, UsersService.currentUser?.email)
        assertEquals(false, SubscriptionService.getSubscription(1)?.subscribed)
        // The address is URL-encoded because it is part of the path; the server answers with a
        // data array whose first entry is read here.
        val stored = stub("GET", "api/V1.0/users/subscription/" + URLEncoder.encode(email, "UTF-8"))["data"].asJsonArray
        assertEquals(false, stored[0].asJsonObject["subscribed"].asBoolean)
    }

    @Test
    fun recoverAForgottenPassword() {
        // The account is created straight on the server, so only the recovery screens are
        // exercised.
        val email = newUser()
        val account = launch(AccountActivity::class.java)
        clickItem(account.findViewById(R.id.actionList), 0)
        val login = follow(account, AccountLoginActivity::class.java)
        login.findViewById<TextView>(R.id.txt_forgot_pass).performClick()
        val getAccount = follow(login, AccountGetAccountActivity::class.java)
        fill(getAccount, R.id.email to email)
        getAccount.findViewById<Button>(R.id.btn_restore).performClick()

        val verify = follow(getAccount, AccountVerifyCodeActivity::class.java)
        // recoveryCode reads from the server's _dev endpoint the code that would have been mailed,
        // since the test can't read mail.
        fill(verify, R.id.code to recoveryCode(email))
        verify.findViewById<Button>(R.id.btn_verify).performClick()
        waitUntil { verify.isFinishing }

        // Setting the password with a verified code also signs the user in and starts no other
        // screen, as the next two checks expect.
        val change = follow(verify, AccountChangePasswordByCodeActivity::class.java)
        fill(change, R.id.new_password to "newpass1", R.id.new_password2 to "newpass1")
        change.findViewById<Button>(R.id.btn_change_pass).performClick()
        waitUntil { change.isFinishing }
        assertEquals(email, UsersService.currentUser?.email)
        assertNull(shadowOf(change).peekNextStartedActivity())
        // A direct auth call that returns 200 shows the new password reached the server.
        assertEquals(200, status("POST", "api/V1.0/users/auth", credentials(email, "newpass1")))
    }

    @Test
    fun changeThePasswordWhenLoggedIn() {
        val email = newUser()
        logIn(email)
        val account = launch(AccountActivity::class.java)
        // For a logged-in user, row 0 of actionList2 changes the password and row 1 logs out.
        clickItem(account.findViewById(R.id.actionList2), 0)
        val change = follow(account, AccountChangePasswordActivity::class.java)

        fill(change, R.id.old_password to "wrong-one", R.id.new_password to "changed1", R.id.new_password2 to "changed1")
        change.findViewById<Button>(R.id.btn_change_pass).performClick()
        // A wrong current password is reported as a toast, not as a field error.
        assertEquals(string(R.string.currentPasswordNotMatch), ShadowToast.getTextOfLatestToast())

        // new_password2 still holds "changed1" from the last fill; the too-short new password is
        // reported on its own field.
        fill(change, R.id.old_password to password, R.id.new_password to "12345")
        change.findViewById<Button>(R.id.btn_change_pass).performClick()
        assertEquals(string(R.string.passwordSizeError), change.findViewById<EditText>(R.id.new_password).error)
        // The trailing space keeps this length above the limit, so the size check passes and the
        // mismatch with "changed2" is reported on the confirm field.
        fill(change, R.id.new_password to "changed1 ", R.id.new_password2 to "changed2")
        change.findViewById<Button>(R.id.btn_change_pass).performClick()
        assertEquals(string(R.string.newPasswordNotMatch), change.findViewById<EditText>(R.id.new_password2).error)

        // new_password still ends in a space, yet the change succeeds and the server later accepts
        // "changed1", so the screen trims the new password before comparing and sending it.
        fill(change, R.id.new_password2 to "changed1")
        change.findViewById<Button>(R.id.btn_change_pass).performClick()
        waitUntil { change.isFinishing }
        assertEquals(200, status("POST", "api/V1.0/users/auth", credentials(email, "changed1")))
        // The old password must stop working; the server answers 401.
        assertEquals(401, status("POST", "api/V1.0/users/auth", credentials(email, password)))
    }

    @Test
    fun editTheProfileAndSetAPhoto() {
        val email = newUser()
        logIn(email)
        val account = launch(AccountActivity::class.java)
        assertTrue(texts(account).containsAll(listOf("Ann", "Lee", email)))

        shadowOf(account).clickMenuItem(R.id.edit_personal_data)
        // The edit_personal_data menu item shows the edit_data fields, which may appear only after
        // the looper has run.
        waitUntil { account.findViewById<View>(R.id.edit_data).visibility == View.VISIBLE }
        fill(account, R.id.edt_name to "Anna", R.id.edt_last_name to "Leigh")
        shadowOf(account).clickMenuItem(R.id.save_personal_data)
        waitUntil { account.findViewById<TextView>(R.id.txt_name).text.toString() == "Anna" }
        // login signs in on the server directly and returns its JSON, so the saved last name can
        // be read back.
        assertEquals("Leigh", login(email)["user"].asJsonObject["last_name"].asString)

        // a photo from the gallery goes to the server and is shown
        shadowOf(Application.instance).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // The permissions are granted first, so tapping the photo opens the chooser dialog at
        // once.
        account.findViewById<ImageView>(R.id.imageUser).performClick()
        val choose = ShadowDialog.getLatestDialog() as AlertDialog
        // Row 1 of the chooser picks from the gallery; the camera test uses row 0.
        choose.listView.performItemClick(null, 1, 1)
        val pick = shadowOf(account).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        val picked = Uri.parse("content://media/external/images/media/7")
        // The shadow content resolver serves the PNG bytes for this URI, so the app has an image
        // to read when it opens the picked content.
        shadowOf(account.contentResolver).registerInputStream(picked, ByteArrayInputStream(png()))
        shadowOf(account).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        waitUntil { account.findViewById<View>(R.id.profile_image).visibility == View.VISIBLE }

        // on another device (nothing cached) it comes back from the server
        account.filesDir.listFiles()!!.filter { it.name.startsWith("user_image_") }.forEach(File::delete)
        val again = launch(AccountActivity::class.java)
        waitUntil { again.findViewById<View>(R.id.profile_image).visibility == View.VISIBLE }
    }

    @Test
    fun logOutForgetsTheUserAndItsReminders() {
        val email = newUser()
        logIn(email)
        // One reminder with id 10009 is scheduled, so the checks after log-out can see both its
        // alarm and its reminder_10009 preference removed.
        ReminderManager().setAlarm(Application.instance, 10009, Date(), 8, 30, "Plan", "Read today")
        val alarms = shadowOf(Application.instance.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        assertEquals(1, alarms.scheduledAlarms.size)
        val userToken = AppRun.getPreferenceString("token")

        val account = launch(AccountActivity::class.java)
        clickItem(account.findViewById(R.id.actionList2), 1)
        // Logging out finishes the account screen and starts no other, as the next check expects.
        waitUntil { account.isFinishing }

        assertNull(shadowOf(account).peekNextStartedActivity())
        assertFalse(UsersService.isLoggedIn())
        assertNotEquals(email, AppRun.getPreferenceString("user"))
        assertEquals(0, alarms.scheduledAlarms.size)
        assertNull(AppRun.getPreferenceString("reminder_10009"))
        // requests go on with an anonymous user's token
        assertNotEquals(userToken, AppRun.getPreferenceString("token"))
        assertTrue(AppRun.headers["Authorization"]!!.startsWith("Bearer "))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the reading screen lays out its bold title faces only with real graphics
    fun confirmProfileAndNewsletterAfterLogin() {
        val email = newUser()
        val home = startApp()
        waitUntil { AppRun.getPreferenceString("token") != null }
        logIn(email)
        val main = openMain(home)
        // After a login the reading screen shows a popup for confirming the profile and
        // newsletter, filled in with the user's email.
        waitUntil { shadowOf(Application.instance).latestPopupWindow?.isShowing == true }
        val popup = shadowOf(Application.instance).latestPopupWindow.contentView
        assertEquals(email, popup.findViewById<EditText>(R.id.email).text.toString())

        // the terms must be accepted
        popup.findViewById<ImageView>(R.id.ckbox_iagree).performClick()
        // The terms box starts ticked, so the first tap turns the register button off and the
        // second turns it back on.
        assertFalse(popup.findViewById<Button>(R.id.btn_register).isEnabled)
        popup.findViewById<ImageView>(R.id.ckbox_iagree).performClick()
        assertTrue(popup.findViewById<Button>(R.id.btn_register).isEnabled)

        popup.findViewById<EditText>(R.id.first_name).setText(" ")
        popup.findViewById<Button>(R.id.btn_register).performClick()
        // One click reports both the blank name and the empty confirmation, so every field is
        // checked before the form stops.
        assertEquals(string(R.string.emptyFieldError), popup.findViewById<EditText>(R.id.first_name).error)
        assertEquals(string(R.string.invalidFieldError), popup.findViewById<EditText>(R.id.email_confirm).error)
        popup.findViewById<EditText>(R.id.first_name).setText("Annie")
        popup.findViewById<EditText>(R.id.email_confirm).setText(email)
        popup.findViewById<Button>(R.id.btn_register).performClick()
        // The wait ends when the subscription is stored after the server's answer; it has to be
        // true, as the newsletter was left on.
        waitUntil { SubscriptionService.getSubscription(1) != null }
        assertEquals(true, SubscriptionService.getSubscription(1)?.subscribed)
        assertEquals("Annie", login(email)["user"].asJsonObject["name"].asString)
        // Confirming the profile leaves the reading screen open.
        assertFalse(main.isFinishing)
    }

    // ---- rules

    @Test
    fun theLoginGateContinuesWhereItSentTheUser() {
        val email = newUser()
        val gated = launch(ReadingPlansActivity::class.java)
        waitUntil { AppRun.getPreferenceString("token") != null }
        // ReadingPlansActivity needs a logged-in user: it finishes itself and sends the user to
        // AccountActivity. After the login, the login screen starts ReadingPlansActivity again.
        assertTrue(gated.isFinishing)
        val account = follow(gated, AccountActivity::class.java)
        clickItem(account.findViewById(R.id.actionList), 0)
        val login = follow(account, AccountLoginActivity::class.java)
        fill(login, R.id.email to email, R.id.password to password)
        login.findViewById<Button>(R.id.btn_login).performClick()
        waitUntil { login.isFinishing }
        started(login, ReadingPlansActivity::class.java)
    }

    @Test
    fun aPhotoFromTheCameraOnceItsPermissionIsGranted() {
        logIn(newUser())
        val account = launch(AccountActivity::class.java)
        account.findViewById<ImageView>(R.id.imageUser).performClick()
        // The tap asks for permissions first; the request is read back from the shadow so its
        // result can be delivered by hand, first denied and then granted.
        val asked = shadowOf(account).lastRequestedPermission
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.CAMERA))
        account.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // A denial shows the permissionDenied alert and no chooser.
        assertTrue(texts(alert()!!).contains(string(R.string.permissionDenied)))

        account.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        // Once the permission is granted the chooser appears, and its row 0 starts the camera.
        val shot = shadowOf(account).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.action)
        // The camera intent carries the output URI that the app chose. The result is delivered
        // with null data, so the app has to read the image from that URI.
        val output = shot.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        shadowOf(account.contentResolver).registerInputStream(output, ByteArrayInputStream(png()))
        shadowOf(account).receiveResult(shot.intent, Activity.RESULT_OK, null)
        waitUntil { account.findViewById<View>(R.id.profile_image).visibility == View.VISIBLE }
    }

    @Test
    fun loginFieldsAndAWrongPassword() {
        val login = launch(AccountLoginActivity::class.java)
        login.findViewById<Button>(R.id.btn_login).performClick()
        assertEquals(string(R.string.emptyFieldError), login.findViewById<EditText>(R.id.email).error)
        // An empty form reports both empty fields at once.
        assertEquals(string(R.string.emptyFieldError), login.findViewById<EditText>(R.id.password).error)

        fill(login, R.id.email to "demo@example.com", R.id.password to "not-it")
        login.findViewById<Button>(R.id.btn_login).performClick()
        waitUntil { alert()?.let { texts(it).contains(string(R.string.login_error_msj)) } == true }
        assertFalse(UsersService.isLoggedIn())
        // The wrong-password alert's cancel button reads reset_password and leads to the recovery
        // screen.
        alert()!!.findViewById<Button>(R.id.btn_cancel).apply { assertEquals(string(R.string.reset_password), text) }.performClick()
        assertTrue(login.isFinishing)
        started(login, AccountGetAccountActivity::class.java)
    }

    @Test
    fun registerFieldsTermsAndATakenEmail() {
        val register = launch(AccountRegisterV2Activity::class.java)
        val button = register.findViewById<Button>(R.id.btn_register)
        button.performClick()
        // Empty name and email fields get emptyFieldError, but an empty password gets the size
        // error.
        for (id in listOf(R.id.first_name, R.id.last_name, R.id.email))
            assertEquals(string(R.string.emptyFieldError), register.findViewById<EditText>(id).error)
        assertEquals(string(R.string.passwordSizeError), register.findViewById<EditText>(R.id.password).error)

        fill(register, R.id.first_name to "Ann", R.id.last_name to "Lee", R.id.email to "demo@example.com",
            R.id.email_confirm to "other@example.com", R.id.password to password, R.id.password_confirm to "secret2")
        button.performClick()
        assertEquals(string(R.string.invalidFieldError), register.findViewById<EditText>(R.id.email_confirm).error)
        assertEquals(string(R.string.invalidFieldError), register.findViewById<EditText>(R.id.password_confirm).error)

        // without the terms accepted the button is off
        register.findViewById<ImageView>(R.id.ckbox_iagree).performClick()
        // The terms box starts ticked: one tap on it turns the button off, and a tap on the
        // txt_i_agree label turns it back on.
        assertFalse(button.isEnabled)
        register.findViewById<TextView>(R.id.txt_i_agree).performClick()
        assertTrue(button.isEnabled)

        fill(register, R.id.email_confirm to "demo@example.com", R.id.password_confirm to password)
        button.performClick()
        waitUntil { alert()?.let { texts(it).contains(string(R.string.user_already_exists)) } == true }
        assertFalse(UsersService.isLoggedIn())
    }

    @Test
    fun recoveryFieldsAndWrongAnswers() {
        val getAccount = launch(AccountGetAccountActivity::class.java)
        getAccount.findViewById<Button>(R.id.btn_restore).performClick()
        assertEquals(string(R.string.emptyFieldError), getAccount.findViewById<EditText>(R.id.email).error)
        fill(getAccount, R.id.email to "nobody@example.com")
        getAccount.findViewById<Button>(R.id.btn_restore).performClick()
        // An unknown address is reported as credentialsError.
        waitUntil { alert()?.let { texts(it).contains(string(R.string.credentialsError)) } == true }

        val email = newUser()
        // Starts a recovery on the server directly, so the verify screen can be opened with just
        // the email extra.
        stub("POST", "api/V1.0/users/password-recovery?locale=en", "{\"email\":\"$email\"}")
        val verify = launch(AccountVerifyCodeActivity::class.java, Intent().putExtra("email", email))
        verify.findViewById<Button>(R.id.btn_verify).performClick()
        assertEquals(string(R.string.emptyFieldError), verify.findViewById<EditText>(R.id.code).error)
        // The code has to be wrong in every character; a screen that rejects it stays open.
        fill(verify, R.id.code to wrongCode(recoveryCode(email)))
        verify.findViewById<Button>(R.id.btn_verify).performClick()
        waitUntil { alert()?.let { texts(it).contains(string(R.string.wrongCode)) } == true }
        assertFalse(verify.isFinishing)

        // The token extra "x" is not one the server issued, so the final submit below fails.
        val change = launch(AccountChangePasswordByCodeActivity::class.java, Intent().putExtra("email", email).putExtra("token", "x"))
        // "12345 " is six characters, but it is rejected like five, so the size rule counts the
        // trimmed text.
        fill(change, R.id.new_password to "12345 ", R.id.new_password2 to "12345")
        change.findViewById<Button>(R.id.btn_change_pass).performClick()
        assertEquals(string(R.string.passwordSizeError), change.findViewById<EditText>(R.id.new_password).error)
        fill(change, R.id.new_password to "123456", R.id.new_password2 to "1234567")
        change.findViewById<Button>(R.id.btn_change_pass).performClick()
        assertEquals(string(R.string.newPasswordNotMatch), change.findViewById<EditText>(R.id.new_password2).error)
        // a token that is not the server's gives the error
        fill(change, R.id.new_password2 to "123456")
        change.findViewById<Button>(R.id.btn_change_pass).performClick()
        waitUntil { alert()?.let { texts(it).contains(string(R.string.genericError)) } == true }
        assertFalse(UsersService.isLoggedIn())
    }

    // ---- helpers

    private fun string(id: Int) = Application.instance.resources.getString(id)

    /** Home's "Study the scriptures" card, its splash, then the reading screen. */
    private fun openMain(home: Activity): MainActivity {
        val card = home.findViewById<CardView>(R.id.cardStudyScriptures)
        waitUntil { card.hasOnClickListeners() } // set once Home's data has arrived
        card.performClick()
        // The card opens SplashMainActivity, which then starts MainActivity, so the two follows
        // are chained.
        return follow(follow(home, SplashMainActivity::class.java), MainActivity::class.java)
    }

    private fun clickItem(list: ListView, position: Int) {
        // A row view is built from the adapter so the list's click listener gets the same view,
        // position and id as a real tap.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    }

    private fun fill(activity: Activity, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }

    /**
     * Gives the newest dialog's root view only while it is showing, else null, so waits can poll
     * until an alert appears.
     */
    private fun alert(): View? = (ShadowDialog.getLatestDialog() as? Dialog)?.takeIf { it.isShowing }?.window?.decorView

    private fun png(): ByteArray {
        // An 8×8 bitmap filled with one colour and compressed to PNG is enough for the app to
        // decode as a photo.
        val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(0xff3366cc.toInt())
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }

    /**
     * nanoTime keeps each run's addresses apart on a server that lasts the whole JVM.
     */
    private fun uniqueEmail() = "reader-${System.nanoTime()}@example.com"

    /** A new account on the stand-in, with [password]. */
    private fun newUser(): String {
        val email = uniqueEmail()
        // The account is made by posting straight to the users endpoint; the name Ann Lee is what
        // editTheProfileAndSetAPhoto looks for on screen.
        stub("POST", "api/V1.0/users", "{\"name\":\"Ann\",\"last_name\":\"Lee\",\"email\":\"$email\",\"password\":\"$password\"}")
        return email
    }

    private fun logIn(email: String) {
        var done = false
        // Signs in through UsersService without the screens; the error callback fails the test,
        // and waitUntil runs the looper until the success callback sets done.
        UsersService.login(email, password, { done = true }, { fail("login failed") })
        waitUntil { done }
    }

    private fun credentials(email: String, pass: String) = "{\"email\":\"$email\",\"password\":\"$pass\"}"

    /**
     * Signs in on the server with the shared password, to read back what the app saved for that
     * user.
     */
    private fun login(email: String) = stub("POST", "api/V1.0/users/auth", credentials(email, password))

    /** The code the stand-in would have mailed. */
    private fun recoveryCode(email: String) =
        stub("GET", "_dev/recovery-code?email=" + URLEncoder.encode(email, "UTF-8"))["code"].asString

    /**
     * Moves each character up by one and turns 9 into 0, so no character matches the real code;
     * for example 4919 becomes 5020.
     */
    private fun wrongCode(code: String) = code.map { if (it == '9') '0' else it + 1 }.joinToString("")

    private fun request(method: String, path: String, body: String?): HttpURLConnection {
        val c = URL(api + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        // Headers are set before outputStream is opened, because opening it connects and later
        // header changes are refused.
        if (body != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        return c
    }

    /**
     * responseCode returns error statuses such as 401 without throwing, so status can check
     * failures.
     */
    private fun status(method: String, path: String, body: String? = null) = request(method, path, body).responseCode

    private fun stub(method: String, path: String, body: String? = null): JsonObject {
        val c = request(method, path, body)
        // For statuses of 400 and up, inputStream throws, so the error stream is read instead; a
        // body that isn't a JSON object makes the parse throw.
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        return JsonParser.parseString(text).asJsonObject
    }
}
