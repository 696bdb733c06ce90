/*
 * Runs the account screen, and what it shows depends on whether UsersService.currentUser is set.
 * With no user it offers login and register. With a user it offers change password and logout, and
 * shows the personal data in a read-only panel that the menu can switch to an edit panel. onResume
 * re-reads the current user each time the screen appears, so returning from login, register or
 * change password refreshes the view. Tapping the profile image checks permissions, then opens a
 * camera-or-gallery dialog; onActivityResult decodes the chosen picture, Base64-encodes it and
 * uploads it. Delayed handlers use headMenu, which is captured when the menu is inflated, and
 * saveUserLoading stops overlapping saves.
 */
package com.melvarix.scriptureplus

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.melvarix.scriptureplus.alarms.ReminderManager
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.modal.CustomAlert
import com.melvarix.scriptureplus.service.UsersService

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream

class AccountActivity : ApplicationAppCompatActivityWithActionBar() {

    /**
     * Stays null until onCreateOptionsMenu runs, so every use goes through safe calls. Index 0 is
     * visible outside edit mode and index 1 while editing, as toggled in onOptionsItemSelected.
     */
    private var headMenu: Menu? = null

    /**
     * Request code for the camera intent; onActivityResult matches it to read the photo from
     * imageUri.
     */
    private val IMAGE_CAPTURE_CODE = 1001

    /**
     * Request code shared by the three runtime permissions asked for in verifyPermission.
     */
    private val PERMISSION_CODE = 1000

    /**
     * MediaStore entry created just before the camera is launched; the camera writes its photo
     * there and onActivityResult reads it back.
     */
    private var imageUri: Uri? = null

    /**
     * Request code for the gallery picker; its value (1) differs from 1001 so onActivityResult can
     * tell the two results apart.
     */
    private val RESULT_LOAD_IMAGE = 1

    /**
     * True from the moment a save starts until 1500 ms after it succeeds or fails; while true,
     * further save taps are ignored.
     */
    private var saveUserLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)

        val intent = intent
        // Null unless the caller supplied it; when present it is forwarded unchanged to the login
        // and register screens.
        val returnTo = intent.getStringExtra("return_to")

        this.actionBarTitle.text = this.resources.getString(R.string.account)

        val actionList = findViewById<ListView>(R.id.actionList)

        val actionList2 = findViewById<ListView>(R.id.actionList2)

        // Signed-out options; the click handler below relies on this order (0 login, 1 register).
        val mainAction = ArrayList<String>()
        mainAction.add(this.resources.getString(R.string.login))
        mainAction.add(this.resources.getString(R.string.register))

        // Signed-in options; the order matters (0 change password, 1 logout). loadUserData hides
        // the first list and shows this one when a user exists.
        val secondaryAction = ArrayList<String>()
        secondaryAction.add(this.resources.getString(R.string.changePassword))
        secondaryAction.add(this.resources.getString(R.string.logout))

        actionList.adapter = ArrayAdapter(this, R.layout.template_account_list_options, mainAction)
        actionList2.adapter = ArrayAdapter(this, R.layout.template_account_list_options, secondaryAction)

        actionList.setOnItemClickListener { _, _, pos, _ ->
            when (pos) {
                0 -> {
                    val loginIntent = Intent(this, AccountLoginActivity::class.java)
                    if (returnTo != null) {
                        loginIntent.putExtra("return_to", returnTo)
                    }
                    startActivity(loginIntent)
                }
                1 -> {
                    val registerIntent = Intent(this, AccountRegisterV2Activity::class.java)
                    if (returnTo != null) {
                        registerIntent.putExtra("return_to", returnTo)
                    }
                    startActivity(registerIntent)
                }
            }
        }

        actionList2.setOnItemClickListener { _, _, pos, _ ->
            when (pos) {
                0 -> {
                    startActivity(Intent(this, AccountChangePasswordActivity::class.java))
                }
                // Logout deletes local reminders, clears the user, flags a reload in preferences
                // and then asks autoCreateUser for a replacement user. The screen closes only when
                // that succeeds; on failure it stays open and shows an error 500 ms after the HUD
                // is dismissed.
                1 -> {
                    val reminderManager = ReminderManager()
                    reminderManager.deleteAllReminders(this)
                    UsersService.logout()
                    AppRun.setPreferenceBoolean("reload", true)

                    val progressHUD = CustomSVProgressHUD(this)
                    progressHUD.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)

                    UsersService.autoCreateUser({
                        progressHUD.dismiss()
                        finish()
                    }, {
                        progressHUD.dismiss()
                        Handler(Looper.getMainLooper()).postDelayed({
                            CustomAlert(this, "Error", this.resources.getString(R.string.genericError)).show()
                        }, 500)
                    })
                }
            }
        }

        // Both the placeholder image and the circular profile image start the same photo flow, and
        // only one of them is visible at a time.
        val infoImageContainer = findViewById<ImageView>(R.id.imageUser)

        infoImageContainer.setOnClickListener {
            verifyPermission()
        }

        findViewById<CircleImageView>(R.id.profile_image).setOnClickListener {
            verifyPermission()
        }
    }

    /**
     * Runs on every return to the screen, so data and image are rebuilt from whatever user is
     * current at that moment.
     */
    override fun onResume() {
        super.onResume()
        loadUserData()
        loadUserImage()

        FirebaseEvent.currentScreen(this, "Account View", "AccountView", null)
    }

    /**
     * Does nothing when no user is signed in, because an upload needs a username. On API 23+ the
     * dialog opens at once only if all three permissions are already granted. Otherwise all three
     * are requested and the flow continues in onRequestPermissionsResult. Below API 23 the dialog
     * opens directly.
     */
    private fun verifyPermission() {
        UsersService.currentUser ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                modalAddPhoto()
            } else {
                val permission = arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
                requestPermissions(permission, PERMISSION_CODE)
            }
        } else {
            modalAddPhoto()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_CODE) {
            // Only the first result, CAMERA, is checked, so the dialog opens whenever the camera
            // is granted. An empty array, as for a cancelled request, counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                modalAddPhoto()
            } else {
                val alert = CustomAlert(this, "Error", this.resources.getString(R.string.permissionDenied))
                // The button callback is empty, so pressing it just dismisses the alert; the user
                // must tap the image again.
                alert.setButtonOK(this.resources.getString(R.string.try_again)) {
                }
                alert.show()
            }
        }
    }

    /**
     * Compresses at JPEG quality 50 and encodes the bytes with Base64.DEFAULT, which inserts line
     * breaks. Every 3 bytes become 4 characters, so a 30,000-byte JPEG becomes about 40,000
     * characters of text.
     */
    private fun encodeImageFromBitmap(bm: Bitmap): String {
        val baos = ByteArrayOutputStream()
        bm.compress(Bitmap.CompressFormat.JPEG, 50, baos)
        val b = baos.toByteArray()
        return Base64.encodeToString(b, Base64.DEFAULT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Read once for both branches; the upload is keyed by user?.username, which is null if the
        // user is gone.
        val user = UsersService.currentUser

        if (resultCode == RESULT_OK && requestCode == IMAGE_CAPTURE_CODE) {
            if (imageUri != null) {
                // With EXTRA_OUTPUT set, the full-size photo is stored at imageUri instead of
                // being returned in data, so it is decoded from that URI.
                val bitmap = contentResolver.openInputStream(imageUri!!).use { BitmapFactory.decodeStream(it) }
                val base64Image = encodeImageFromBitmap(bitmap)

                val progressHUD = CustomSVProgressHUD(this)
                progressHUD.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)

                UsersService.uploadImage(user?.username, base64Image, "image/png", {
                    progressHUD.dismiss()
                    loadUserImage()
                }, {
                    progressHUD.dismiss()
                    Handler(Looper.getMainLooper()).postDelayed({
                        CustomAlert(this, "Error", this.resources.getString(R.string.genericError)).show()
                    }, 500)
                })
            } else {
                Handler(Looper.getMainLooper()).postDelayed({
                    CustomAlert(this, "Error", this.resources.getString(R.string.genericError)).show()
                }, 500)
            }
        }

        if (resultCode == RESULT_OK && requestCode == RESULT_LOAD_IMAGE) {
            // A cancelled or empty pick reaches neither branch and does nothing; failures while
            // opening or decoding the stream fall to the catch below.
            if (data != null && data.data != null) {
                try {
                    val bitmap = contentResolver.openInputStream(data.data!!).use { BitmapFactory.decodeStream(it) }
                    val base64Image = encodeImageFromBitmap(bitmap)

                    val progressHUD = CustomSVProgressHUD(this)
                    progressHUD.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)

                    UsersService.uploadImage(user?.username, base64Image, "image/png", {
                        progressHUD.dismiss()
                        loadUserImage()
                    }, {
                        progressHUD.dismiss()
                        Handler(Looper.getMainLooper()).postDelayed({
                            CustomAlert(this, "Error", this.resources.getString(R.string.genericError)).show()
                        }, 500)
                    })
                } catch (e: Exception) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        CustomAlert(this, "Error", this.resources.getString(R.string.genericError)).show()
                    }, 500)
                }
            }
        }
    }

    /**
     * Builds a two-item chooser. The tapped item is identified by comparing its label with the
     * string resources, so the takePhoto and chooseFromGallery texts must stay distinct.
     */
    private fun modalAddPhoto() {
        try {
            val takePhoto = this.resources.getString(R.string.takePhoto)
            val chooseFromGallery = this.resources.getString(R.string.chooseFromGallery)

            val options = arrayOf<CharSequence>(takePhoto, chooseFromGallery)

            val builder = AlertDialog.Builder(this)
            builder.setTitle(this.resources.getString(R.string.addPhoto))
            builder.setItems(options) { _, item ->
                if (options[item] == this.resources.getString(R.string.takePhoto)) {
                    try {
                        try {
                            // Inserts an empty image row whose URI is kept in imageUri and handed
                            // to the camera as its output target. A failure while inserting or
                            // launching, for example with no camera app, shows the generic error.
                            val values = ContentValues(1)
                            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                            imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                            val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
                            startActivityForResult(cameraIntent, IMAGE_CAPTURE_CODE)
                        } catch (e: Exception) {
                            CustomAlert(this, "Error", this.resources.getString(R.string.genericError)).show()
                        }
                    } catch (e: SecurityException) {
                    }
                } else if (options[item] == this.resources.getString(R.string.chooseFromGallery)) {
                    try {
                        // The picked image comes back as data.data under RESULT_LOAD_IMAGE; a
                        // failure to launch is silently ignored.
                        val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        startActivityForResult(photoPickerIntent, RESULT_LOAD_IMAGE)
                    } catch (e: Exception) {
                    }
                }
            }
            builder.show()
        } catch (_: Exception) {
        }
    }

    /**
     * Picks one of three displays. With no user, the image is hidden and the no-user texts are
     * shown. With a user, the logged-in placeholder is set first and then replaced by the cached
     * bitmap if one exists. Otherwise the image is downloaded, and if that fails the placeholder
     * stays.
     */
    internal fun loadUserImage() {
        val user = UsersService.currentUser

        if (user != null) {
            findViewById<TextView>(R.id.profile_no_user_title).visibility = View.GONE
            findViewById<TextView>(R.id.profile_no_user_desc).visibility = View.GONE
            findViewById<ImageView>(R.id.imageUser).setImageResource(R.drawable.image_user_logged)

            // Use the cached image first and fall back to downloading it
            UsersService.getLocalImage(user.username, { bitmap ->
                try {
                    findViewById<ImageView>(R.id.imageUser).visibility = View.GONE
                    findViewById<CircleImageView>(R.id.profile_image).visibility = View.VISIBLE
                    findViewById<CircleImageView>(R.id.profile_image).setImageBitmap(bitmap)
                } catch (_: Exception) {
                }
            }, {
                // Reached only when there is no local copy; the failure callback is empty, so
                // nothing changes on error.
                UsersService.getImage(user.username, { bitmap ->
                    findViewById<ImageView>(R.id.imageUser).visibility = View.GONE
                    findViewById<CircleImageView>(R.id.profile_image).visibility = View.VISIBLE
                    findViewById<CircleImageView>(R.id.profile_image).setImageBitmap(bitmap)
                }, {
                })
            })
        } else {
            findViewById<ImageView>(R.id.imageUser).visibility = View.GONE
            findViewById<TextView>(R.id.profile_no_user_title).visibility = View.VISIBLE
            findViewById<TextView>(R.id.profile_no_user_desc).visibility = View.VISIBLE
        }
    }

    /**
     * With no user this does nothing, leaving the lists and panels as they already are.
     */
    internal fun loadUserData() {
        val user = UsersService.currentUser

        if (user != null) {
            findViewById<ListView>(R.id.actionList).visibility = View.GONE
            findViewById<ListView>(R.id.actionList2).visibility = View.VISIBLE

            // Delayed 1000 ms so the menu, which may still be null here, is likely to exist; if it
            // is still null the safe calls skip it.
            Handler(Looper.getMainLooper()).postDelayed({
                this.headMenu?.getItem(0)?.isVisible = true
            }, 1000)

            findViewById<LinearLayout>(R.id.layout_personal_data).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.non_edit_data).visibility = View.VISIBLE

            findViewById<TextView>(R.id.txt_name).text = user.name
            findViewById<TextView>(R.id.txt_last_name).text = user.last_name
            findViewById<TextView>(R.id.txt_email).text = user.email

            // Prefilling the edit fields means a save with untouched fields sends the current
            // values back unchanged.
            findViewById<EditText>(R.id.edt_name).setText(user.name, TextView.BufferType.EDITABLE)
            findViewById<EditText>(R.id.edt_last_name).setText(user.last_name, TextView.BufferType.EDITABLE)
            findViewById<EditText>(R.id.edt_email).setText(user.email, TextView.BufferType.EDITABLE)
        }
    }

    /**
     * Both branches only schedule work, and the result from super is returned for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.edit_personal_data -> {
                // After 1000 ms the read-only panel is swapped for the edit panel and menu item 0
                // for item 1, but only if a user is still signed in.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (UsersService.currentUser != null) {
                        findViewById<LinearLayout>(R.id.layout_personal_data).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.non_edit_data).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.edit_data).visibility = View.VISIBLE

                        this.headMenu?.getItem(0)?.isVisible = false
                        this.headMenu?.getItem(1)?.isVisible = true
                    }

                }, 1000)
            }
            R.id.save_personal_data -> {
                // The HUD appears at once, and the field values are read when the 1000 ms delay
                // ends, not when the item is tapped.
                if (!saveUserLoading) {
                    saveUserLoading = true
                    val progressHUD = CustomSVProgressHUD(this)
                    progressHUD.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)

                    Handler(Looper.getMainLooper()).postDelayed({
                        if (UsersService.currentUser != null) {
                            UsersService.saveUser(UsersService.currentUser,
                                findViewById<EditText>(R.id.edt_name).text.toString(),
                                findViewById<EditText>(R.id.edt_last_name).text.toString(),
                                findViewById<EditText>(R.id.edt_email).text.toString(), {
                                    // On success the read-only panel and menu item 0 return, and
                                    // both views are rebuilt from the current user.
                                    findViewById<LinearLayout>(R.id.layout_personal_data).visibility = View.VISIBLE
                                    findViewById<LinearLayout>(R.id.non_edit_data).visibility = View.VISIBLE
                                    findViewById<LinearLayout>(R.id.edit_data).visibility = View.GONE

                                    this.headMenu?.getItem(0)?.isVisible = true
                                    this.headMenu?.getItem(1)?.isVisible = false

                                    loadUserData()
                                    loadUserImage()

                                    progressHUD.dismiss()
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        saveUserLoading = false
                                    }, 1500)

                                }) {
                                // On failure the HUD closes 500 ms later and the flag clears 1500
                                // ms after that. A retry is therefore accepted no sooner than 1000
                                // + 500 + 1500 = 3000 ms after the tap, plus the request time.
                                Handler(Looper.getMainLooper()).postDelayed({
                                    progressHUD.dismiss()
                                    CustomAlert(this, "Error", this.resources.getString(R.string.genericError)).show()
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        saveUserLoading = false
                                    }, 1500)
                                }, 500)
                            }
                        }
                    }, 1000)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.header_account_menu, menu)
        // Kept so the delayed handlers can toggle items 0 and 1; returning true makes the menu
        // show.
        this.headMenu = menu
        return true
    }

    /**
     * Every exit, including the one after logout, uses the slide-left/slide-right transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * Up navigation behaves exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        return false
    }
}
