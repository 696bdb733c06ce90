/*
 * Shows a swipeable pager of a verse's images and charts, opened at the element whose id came in
 * the intent, and keeps the share menu and an analytics event in step with the visible page.
 * onCreate sends logged-out users to AccountActivity; otherwise it loads the verse contents,
 * builds one list with images first and charts after, and wires the pager and indicator.
 * setCurrentImageView runs for the first page and on every selection, setting shareTitle and
 * shareMessage, which the share item later reads. Every call to finish also opens MainActivity
 * with a slide animation.
 */
package com.melvarix.scriptureplus

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.melvarix.scriptureplus.adapter.gallery.ImagesViewPager
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.application.Share
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.models.notes.MediaImage
import com.melvarix.scriptureplus.service.ChapterService
import com.melvarix.scriptureplus.service.UsersService
import me.relex.circleindicator.CircleIndicator

class GalleryImageActivity : ApplicationAppCompatActivityWithActionBar() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery_image)
        actionBarTitle.text = resources.getString(R.string.images)

        val intent = intent
        // Missing extras become 0, and if no row id matches element_id the pager stays on page 0.
        val verse_id = intent.getIntExtra("verse_id", 0)
        val element_id = intent.getIntExtra("element_id", 0)

        if (!UsersService.isLoggedIn()) {
            // The overridden finish starts MainActivity, so AccountActivity is started after it;
            // return skips loading.
            finish()
            val intent = Intent(this, AccountActivity::class.java)
            // Pipe-separated target, e.g. verse 12 and element 5 give "GalleryImageActivity|12|5".
            intent.putExtra("return_to", "GalleryImageActivity|$verse_id|$element_id")
            startActivity(intent)
            return
        }

        val hud = CustomSVProgressHUD(this)
        hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
        // The second callback only dismisses the HUD, so on failure no pager adapter is set.
        ChapterService.getContentsVerse(verse_id, { json ->
            hud.dismiss()

            val arrImages = ArrayList<MediaImage>()
            var positionPager = 0
            val scripture_images = json.getJSONArray("scripture_images")
            run {
                var i = 0
                val scripture_gimages_length = scripture_images.length()
                while (i < scripture_gimages_length) {
                    val row = scripture_images.getJSONObject(i)
                    // If several rows match, the last match wins.
                    if (element_id == row.getInt("id")) {
                        positionPager = i
                    }
                    arrImages.add(MediaImage(row, "image", "full_data"))
                    i++
                }
            }
            run {
                var j = 0
                val scripture_charts = json.getJSONArray("scripture_charts")
                val scripture_charts_length = scripture_charts.length()
                while (j < scripture_charts_length) {
                    val row = scripture_charts.getJSONObject(j)
                    // Charts follow the images in the pager
                    if (element_id == row.getInt("id")) {
                        // Offset by the image count because charts are added after all images,
                        // e.g. 3 images and chart index 1 give page 4.
                        positionPager = scripture_images.length() + j
                    }
                    arrImages.add(MediaImage(row, "chart", "full_data"))
                    j++
                }
            }

            val viewPager = findViewById<View>(R.id.image_pager) as ViewPager
            viewPager.adapter = ImagesViewPager(this, arrImages)
            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageSelected(position: Int) {
                    setCurrentImageView(position, arrImages)
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
            val indicator = findViewById<View>(R.id.indicator) as CircleIndicator
            indicator.setViewPager(viewPager)
            viewPager.currentItem = positionPager
            // Called directly so the first page gets its share content and event even when setting
            // currentItem reports no change, as for page 0.
            setCurrentImageView(positionPager, arrImages)
        }, { hud.dismiss() })
    }

    /**
     * Any exception from these steps is caught and dropped, leaving the previous share values in
     * place.
     */
    fun setCurrentImageView(position: Int, arrImages: ArrayList<MediaImage>) {
        try {
            val title = arrImages[position].title
            val description_long = arrImages[position].description_long
            setShareContent(title, description_long)
            // Only imageType "image" maps to "images"; every other type is reported as "charts".
            val typeContent = if (arrImages[position].imageType == "image") "images" else "charts"
            val params = Bundle()
            // Trims the author, removes every "null" substring and keeps at most 100 characters,
            // so " null " becomes "".
            params.putString("AUTHOR_NAME", arrImages[position].author.trim().replace("null", "").take(100))
            FirebaseEvent.StudyFirebaseSendEvent(this as Activity, arrImages[position].id, arrImages[position].title.trim(), typeContent, "Image " + arrImages[position].title.trim(), "Image", params)
        } catch (e: Exception) {
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves like Back instead of navigating to a parent activity.
        super.onBackPressed()
        return false
    }

    override fun finish() {
        super.finish()
        startActivity(Intent(this, MainActivity::class.java))
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    private fun setShareContent(title: String, message: String) {
        shareTitle = title
        shareMessage = message
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.header_sharing, menu)
        // Inflated before super, so this menu's items come before any the base class adds.
        super.onCreateOptionsMenu(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.share -> try {
                // Shares the values from the last setCurrentImageView call; an exception here is
                // only printed.
                Share(this).text(shareTitle, shareMessage)
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
