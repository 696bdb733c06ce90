/*
 * Shows the videos attached to one verse in a swipeable pager, but only after checking that a user
 * is logged in. onCreate fetches the verse contents through ChapterService and builds VideoObj
 * entries from the scripture_videos array. The pager opens on the video whose id came in the
 * intent. Each time a page becomes current, setCurrentVideoView stores that video's title and link
 * as the share content and sends an analytics event, and the share menu item later reads the
 * stored link. Every exit through finish also starts MainActivity.
 */
package com.melvarix.scriptureplus

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.viewpager.widget.ViewPager
import com.melvarix.scriptureplus.adapter.gallery.VideosViewPager
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.application.Share
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.models.notes.VideoObj
import com.melvarix.scriptureplus.service.ChapterService
import com.melvarix.scriptureplus.service.UsersService
import me.relex.circleindicator.CircleIndicator

class GalleryVideoActivity  : ApplicationAppCompatActivityWithActionBar() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gallery_video)

        actionBarTitle.text = resources.getString(R.string.video)

        // Both extras default to 0 when absent; verse_id chooses which contents are fetched, and
        // element_id only chooses the starting page.
        val verseId:Int         = intent.getIntExtra("verse_id", 0)
        val selectedVideoId     = intent.getIntExtra("element_id", 0)
        // Without a session, the screen is replaced by AccountActivity, and return_to packs this
        // screen's name and both ids separated by pipes, e.g. GalleryVideoActivity|12|7. Because
        // finish is overridden, the finish call here also starts MainActivity before
        // AccountActivity is started.
        if (!UsersService.isLoggedIn()){
            finish()
            val intent = Intent(this, AccountActivity::class.java)
            intent.putExtra("return_to","GalleryVideoActivity|$verseId|$selectedVideoId")
            startActivity(intent)
            return
        }
        val SP_HUD = CustomSVProgressHUD(this)
        SP_HUD.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)
        // The HUD is dismissed in both the success and the failure callback; on failure nothing
        // else happens and the pager stays empty.
        ChapterService.getContentsVerse(verseId,
            {

                SP_HUD.dismiss()
                val videos = it.getJSONArray("scripture_videos")
                var indexToSelect = 0
                val arrVideos = ArrayList<VideoObj>()
                // Scans every entry to find the starting page: with ids 5, 9, 12 and element_id 9,
                // indexToSelect becomes 1. No match leaves it at 0, and a repeated id ends on its
                // last position.
                for (index in 0 until videos.length()){
                    val obj = videos.getJSONObject(index)
                    if (selectedVideoId == obj.getInt("id")){
                        indexToSelect = index
                    }
                    arrVideos.add(VideoObj(obj,"full_data"))
                }

                val videoPager = findViewById<ViewPager>(R.id.video_pager)
                videoPager.adapter = VideosViewPager(this,arrVideos)
                videoPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
                    override fun onPageScrollStateChanged(state: Int) {

                    }

                    override fun onPageScrolled(
                        position: Int,
                        positionOffset: Float,
                        positionOffsetPixels: Int
                    ) {

                    }

                    // Keeps the share content and analytics in step with the visible video as the
                    // user swipes.
                    override fun onPageSelected(position: Int) {
                        setCurrentVideoView(position,arrVideos)
                    }
                })


                val indicator = findViewById<CircleIndicator>(R.id.indicator)
                indicator.setViewPager(videoPager)

                // setCurrentVideoView is also called directly so the first video shown gets its
                // share content and event even when the pager reports no page change, as when the
                // start index is already the current page.
                videoPager.currentItem = indexToSelect
                setCurrentVideoView(indexToSelect,arrVideos)


            },
            {
                SP_HUD.dismiss()
            }

        )
    }

    fun setCurrentVideoView(position:Int,arrVideos:ArrayList<VideoObj>){
        // Any exception is swallowed, so a bad position or a missing field just skips the rest of
        // the update and the event.
        try {
            setShareContent(arrVideos[position].title,arrVideos[position].youtube_url)

            val bundle = Bundle()
            // The author is trimmed, every occurrence of the text null is removed, and the result
            // is cut to 100 characters; an author of null becomes an empty string.
            bundle.putString("AUTHOR_NAME", arrVideos[position].author.trim().replace("null","").take(100))

            FirebaseEvent.StudyFirebaseSendEvent(
                this,
                arrVideos[position].id,
                arrVideos[position].title.trim(),
                "videos",
                "Video ${arrVideos[position].title.trim()}",
                "Video",bundle)
        }catch (e:Exception){}

    }

    override fun onSupportNavigateUp(): Boolean {
        // Up behaves like Back, and returning false means the framework does no navigation of its
        // own.
        super.onBackPressed();
        return false
    }

    /**
     * Every close of this screen, including the login redirect, opens MainActivity and plays a
     * slide-out animation.
     */
    override fun finish() {
        super.finish();
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    private fun setShareContent(title: String?, message: String?) {
        // Writes the inherited share fields; only shareMessage, the video link, is read by the
        // share menu action below.
        shareTitle = title
        shareMessage = message
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.header_sharing, menu)
        super.onCreateOptionsMenu(menu);
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {
            R.id.share -> {
                try {
                    val sharing = Share(this)
                    // Shares the link stored by the most recent setCurrentVideoView call; failures
                    // are only logged.
                    sharing.url(shareMessage)
                } catch (error: Exception) {
                    error.printStackTrace()
                }
            }
        }
        // Every item, including share, still goes on to the base class handler.
        return super.onOptionsItemSelected(item)
    }

}
