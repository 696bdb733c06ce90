/*
 * Turns a pipe-separated return string into navigation. The constructor splits the string on "|"
 * and uses the first field to pick a destination screen. It copies the later fields into intent
 * extras and starts that screen from the given activity with a slide transition. All the work
 * happens in init, so creating an instance is the whole call, and nothing is kept afterwards.
 */
package com.melvarix.scriptureplus.commons

import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.melvarix.scriptureplus.GalleryImageActivity
import com.melvarix.scriptureplus.GalleryInsightActivity
import com.melvarix.scriptureplus.GalleryVideoActivity
import com.melvarix.scriptureplus.HistoryTabBioListActivity
import com.melvarix.scriptureplus.HistoryTabGeoLocationActivity
import com.melvarix.scriptureplus.HomeActivity
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.ReadingPlansActivity
import com.melvarix.scriptureplus.application.Application

/**
 * A null dataReturn does nothing, and a first field that matches no branch also starts nothing.
 */
class ReturnTo(private val activity: AppCompatActivity,private val dataReturn:String?) {

    init {
        if (dataReturn!=null) {
            // Fields are positional: field 0 names the target and later fields are its arguments.
            // A string lacking a field that a branch reads throws IndexOutOfBoundsException, and
            // non-integer text where toInt is called throws NumberFormatException.
            val getInfo:List<String> = dataReturn.split("|")

            when(getInfo[0]){
                "GalleryImageActivity"->{
                    // The intent is built from the application's base context rather than the
                    // activity, and Application.instance must be non-null or the !! throws.
                    val i = Intent(Application.instance!!.baseContext, GalleryImageActivity::class.java)
                    i.putExtra("verse_id", getInfo[1].toInt())
                    i.putExtra("element_id", getInfo[2].toInt())
                    activity.startActivity(i)
                    // The transition override comes right after startActivity so that it applies
                    // to this launch.
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                "GalleryVideoActivity"->{
                    val i = Intent(Application.instance!!.baseContext, GalleryVideoActivity::class.java)
                    i.putExtra("verse_id", getInfo[1].toInt())
                    i.putExtra("element_id", getInfo[2].toInt())
                    activity.startActivity(i)
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                "GalleryInsightActivity"->{
                    val i = Intent(Application.instance!!.baseContext, GalleryInsightActivity::class.java)
                    i.putExtra("verse_id", getInfo[1].toInt())
                    i.putExtra("element_id", getInfo[2].toInt())
                    // Example: "GalleryInsightActivity|12|5|image" gives verse_id 12, element_id 5
                    // and type "image".
                    i.putExtra("type",  getInfo[3].toString())
                    activity.startActivity(i)
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                "HistoryTabBioActivity"->{
                    // The key HistoryTabBioActivity opens HistoryTabBioListActivity.
                    val i = Intent(Application.instance!!.baseContext, HistoryTabBioListActivity::class.java)
                    i.putExtra("verse_id", getInfo[1].toInt())
                    i.putExtra("element_id", getInfo[2].toInt())
                    activity.startActivity(i)
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                "HistoryTabGeoLocationActivity"->{
                    val i = Intent(Application.instance!!.baseContext, HistoryTabGeoLocationActivity::class.java)
                    i.putExtra("verse_id", getInfo[1].toInt())
                    i.putExtra("element_id", getInfo[2].toInt())
                    activity.startActivity(i)
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                "ReadingPlansActivity"->{
                    // This branch reads no fields beyond the name, so any extra fields are
                    // ignored.
                    val i = Intent(Application.instance!!.baseContext, ReadingPlansActivity::class.java)
                    activity.startActivity(i)
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                "ReadingPlansActivityFromHome"->{
                    val i = Intent(Application.instance!!.baseContext, ReadingPlansActivity::class.java)
                    i.putExtra("id_plan", getInfo[1].toInt())
                    // toBoolean gives true only for "true" in any letter case; any other text,
                    // such as "1", gives false.
                    i.putExtra("get_in", getInfo[2].toBoolean())
                    activity.startActivity(i)
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
                "HomeActivity"->{
                    val i = Intent(Application.instance!!.baseContext, HomeActivity::class.java)
                    activity.startActivity(i)
                    activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                }
            }

        }
    }
}
