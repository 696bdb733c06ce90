/*
 * Fills ViewPager pages from a list of NewsWizzard entries, using a layout resource chosen by the
 * caller. Each page shows a title, an HTML description with tappable links and an optional image
 * loaded by Glide. Pages are inflated in instantiateItem and added to the container. The same view
 * object is returned as the page key, which isViewFromObject compares and destroyItem removes.
 */
package com.melvarix.scriptureplus.adapter

import android.content.Context
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.bumptech.glide.Glide
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.models.NewsWizzard

import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.OkHttpClient

class WizardViewPager(var context: Context, private val listDate: List<NewsWizzard>, private val template: Int) :
    PagerAdapter() {

    private var client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .cache(Cache(context.cacheDir, (25 * 1024 * 1024).toLong())).build()


    override fun getCount(): Int {
        return listDate.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        val layoutInflater = LayoutInflater.from(context)
        // Inflating with attachToRoot false means the page is attached only by the explicit
        // addView call at the end.
        val view: ViewGroup = layoutInflater.inflate(template, container, false) as ViewGroup

        view.findViewById<TextView>(R.id.wizard_title).text = listDate[position].title
        view.findViewById<TextView>(R.id.wizard_description).text =
            Html.fromHtml(listDate[position].description)
        view.findViewById<TextView>(R.id.wizard_description).movementMethod =
            LinkMovementMethod.getInstance()
        // The image load is skipped when image_url is empty, so the ImageView keeps whatever the
        // layout gives it. Glide is given the application base context instead of the adapter's
        // context. Any exception while starting the load is caught, and the page is still added.
        if (listDate[position].image_url != "") {
            try {
                Glide.with(Application.instance.baseContext)
                    .load(listDate[position].image_url)
                    .placeholder(R.drawable.image_loading_outline)
                    .into(view.findViewById<ImageView>(R.id.wizard_image))
            } catch (e: Exception) {
            }
        }
        container.addView(view)
        return view
    }

}
