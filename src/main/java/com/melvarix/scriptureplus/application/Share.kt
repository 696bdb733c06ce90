/*
 * Sends content to other apps through the Android share chooser. Text and URL sharing build a
 * plain-text ACTION_SEND intent. Image sharing first writes the ImageView's bitmap to a PNG in the
 * app's external pictures folder and exposes it through a FileProvider URI; when no file can be
 * produced, it falls back to text sharing. Titles and messages pass through removeHtmlTags before
 * they enter a share body, and creating an instance logs a share event.
 */
package com.melvarix.scriptureplus.application

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.widget.ImageView

import androidx.core.content.FileProvider

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.removeHtmlTags

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class Share(val ctx: Context) {

  companion object {
    private const val MAX_CHARACTER = 150
  }

  /**
   * Runs on every construction, so each Share object records one share_item selection event,
   * passing an empty bundle array.
   */
  init {
    val bundle = arrayOf<Bundle>()
    FirebaseEvent.selectItem(bundle, "share_item", "Share Item")
  }

  /**
   * The EXTRA_TEXT body is the share_from_app string, a blank line, the processed message, another
   * blank line and the read_it_in string. The unprocessed title goes into the title, the subject
   * and the chooser heading.
   */
  fun image(image: ImageView, title: String, message: String){
    val shareBody = ctx.resources.getString(R.string.share_from_app) +
        "\n\n" +
        removeHtmlTags(message, true) +
        "\n\n" +
        (ctx.resources.getString(R.string.read_it_in))

    val fileName = "scripture_plus_share_image.png"
    // Every share reuses the same fixed file name, so the previous image is removed before the new
    // bitmap is written.
    deleteLocalBitmap(fileName)
    val localBitmapUri = getLocalBitmapUri(image, fileName)
    if (localBitmapUri == null) {
      // Without a written image file, the content is shared as text instead.
      text(title, message)
      return
    }
    // Inside this with block, this refers to the new Intent being configured.
    with (Intent()){
      this.action = Intent.ACTION_SEND
      this.putExtra(Intent.EXTRA_TITLE, title)
      this.putExtra(Intent.EXTRA_SUBJECT, title)
      this.putExtra(Intent.EXTRA_STREAM, localBitmapUri )
      this.putExtra(Intent.EXTRA_TEXT, shareBody)
      this.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION // temp permission for receiving app to read this file
      this.type = "image/png"

      val shareIntent = Intent.createChooser(this, title)
      // Each app that the chooser intent resolves to gets explicit read and write access to the
      // file URI, in addition to the read flag set on the intent.
      val resInfoList: List<ResolveInfo> = ctx.packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY)
      for (resolveInfo in resInfoList) {
        val packageName = resolveInfo.activityInfo.packageName
        ctx.grantUriPermission(packageName, localBitmapUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      ctx.startActivity(shareIntent)

    }

  }


  /**
   * Shares the URL as the only text, with the share_from_app string as the chooser title.
   */
  fun url(url: String){
    with(Intent()) {
      this.action = Intent.ACTION_SEND
      this.putExtra(Intent.EXTRA_TEXT, url)
      this.type = "text/plain"
      val sendIntent = Intent.createChooser(this, (ctx.resources.getString(R.string.share_from_app)))
      ctx.startActivity(sendIntent)
    }

  }

  /**
   * The body is the processed title, then " (" plus read_it_in plus ")", a blank line, the
   * processed message, a blank line and read_more_in. The raw title is still used for EXTRA_TITLE
   * and the chooser heading.
   */
  fun text(title: String, message: String){
    val cleanTitle = removeHtmlTags(title)
    val sourceShare = " (${(ctx.resources.getString(R.string.read_it_in))})\n\n"
    val shareBody = cleanTitle +
        sourceShare +
        removeHtmlTags(message, true) +
        "\n\n" +
        (ctx.resources.getString(R.string.read_more_in))
    with(Intent()) {
      this.action = Intent.ACTION_SEND
      this.putExtra(Intent.EXTRA_TITLE, title)
      this.putExtra(Intent.EXTRA_SUBJECT, cleanTitle)
      this.putExtra(Intent.EXTRA_TEXT, shareBody)
      this.type = "text/plain"
      val shareIntent = Intent.createChooser(this, title)
      ctx.startActivity(shareIntent)
    }

  }

  private fun deleteLocalBitmap(filename: String) {
    // Only an existing regular file is deleted; a missing file is ignored.
    val bitmapFile = File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename)
    if (bitmapFile.isFile) {
      bitmapFile.delete()
    }

  }

  /**
   * Returns null when the ImageView does not hold a BitmapDrawable or when writing the file throws
   * an IOException, which makes image fall back to text. PNG compression is lossless, so the
   * quality value 90 has no effect.
   */
  private fun getLocalBitmapUri(imageView: ImageView, filename: String): Uri? {
    var uri: Uri? = null
    if (imageView.drawable is BitmapDrawable) {
      val bitmapDrawable = imageView.drawable as BitmapDrawable
      val bitmap = bitmapDrawable.bitmap
      try {
        val f = File(ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES), filename)
        val outputStream = FileOutputStream(f)
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, outputStream)
        outputStream.close()
        // The authority string must match a FileProvider configured for the app that covers this
        // external pictures directory.
        uri = FileProvider.getUriForFile(ctx, "com.melvarix.scriptureplus.provider", f)
      } catch (e: IOException) {
        e.printStackTrace()
      }

    }

    return uri
  }

}
