/*
 * Binds one image or chart entry of a reading plan into a prepared layout, again entirely inside
 * init. It scales the title, author, description and source text through AppRun's font and
 * line-spacing helpers. It then composes an attribution line from the artist, author and year
 * fields, builds the image URL from object_id and ext, and fills the description and source from
 * HTML. A tap on the attribution opens the artist URL through a logged external VIEW intent, and a
 * tap on the image opens a full-screen photo window.
 */
package com.melvarix.scriptureplus.adapter.reading_plan.content

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.modal.PhotoFullWindow
import com.melvarix.scriptureplus.models.reading_plan.SectionContents
import com.melvarix.scriptureplus.service.OptionsService
import org.json.JSONObject

class ContentMediaImages(context: Context, view: ViewGroup, item: SectionContents) {
    val context = context
    val view = view
    val item = item

    init {
        val detail = JSONObject(item.json_detail_object)

        val template = view

        val title = template.findViewById<TextView>(R.id.title)
        val author = template.findViewById<TextView>(R.id.author)
        val iv_image = template.findViewById<ImageView>(R.id.image)
        val desc = template.findViewById<TextView>(R.id.desc)
        val source = template.findViewById<TextView>(R.id.source)


        title.text = item.getTitle()
        // The textSize property setter works in sp, the same unit as the explicit COMPLEX_UNIT_SP
        // calls below.
        title.textSize = AppRun.calculateFontSize(22f)

        // Line spacing is an extra amount in pixels: calculateInterlineSize(8f) is treated as dp
        // and converted with the application's display metrics. The 1.0 multiplier leaves the base
        // spacing unchanged.
        author.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppRun.calculateInterlineSize(8f), Application.getInstance().resources.displayMetrics), 1.0f)
        author.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17f));

        desc.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppRun.calculateInterlineSize(8f), Application.getInstance().resources.displayMetrics), 1.0f)
        desc.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17f));


        // Missing fields fall back to "" and 0. typeImage only labels analytics events: "images"
        // for scripture_images and "charts" for any other object_type.
        var artist           = if(!detail.isNull("artist"))          detail.getString("artist")      else ""
        var year             = if(!detail.isNull("year"))            detail.getInt("year")           else 0
        var temp_author      = if(!detail.isNull("author"))          detail.getString("author")      else ""
        var typeImage        = if(item.object_type == "scripture_images") "images" else "charts"

        // The artist becomes a link target only when URLUtil accepts it as a URL, so an empty
        // artist takes the plain-text branch.
        if(URLUtil.isValidUrl(artist)) {
            // Every "null" substring is removed, so an author stored as the text "null" becomes
            // empty.
            temp_author =  temp_author.trim().replace("null", "")

            // Example with author "Painter" and year 1890: the anchor wraps only the name, giving
            // Painter linked and then ", 1890". With an empty author only "1890" is shown, with no
            // link. With year 0 the anchor wraps the space-padded name.
            if (year > 0) {
                if(temp_author != "") {
                    temp_author = "<a href='" + artist + "'>" + temp_author + "</a>, " + year + " ";
                } else {
                    temp_author = year.toString()
                }
            } else {
                temp_author = "<a href='" + artist + "'> " + temp_author + " </a> ";
            }
            author.setText(AppRun.removeUnderLinesLink(temp_author));
            // The listener sits on the whole author view, not only on the anchor text, so a tap
            // anywhere on it opens the artist URL. Failures to start the activity are ignored.
            author.setOnClickListener({
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    val parsedUrl = Uri.parse(artist)
                    intent.setData(parsedUrl)
                    FirebaseEvent.externalUrl(parsedUrl, typeImage, item.id.toString(), item.object_title)
                    context.startActivity(intent)
                } catch (ex: java.lang.Exception) {
                }
            })

        } else {
            if (year > 0) {
                temp_author = temp_author.trim() + ", " + year;
            } else {
                temp_author = temp_author.trim()
            }
            // Only "null," with its comma is stripped, so author "null" with year 1890 builds
            // "null, 1890" and shows " 1890".
            author.setText(temp_author.replace("null,", ""))
        }


        // getInt("object_id") throws when the field is missing or not numeric, which skips both
        // the click handler and the image load.
        try {
            var imgUrl = ""

            // An object_id of 0 leaves imgUrl empty, yet the click handler and the Glide load
            // below still run with it. For id 42 and ext "jpg", images use data/images/l/42.jpg.
            // Charts use data/charts/l/42.jpg for "en" and data/charts_es/l/42.jpg for "es".
            if(detail.getInt("object_id") != 0) {
                imgUrl = if(item.object_type == "scripture_images") {
                    "http://admin.media-library.example/data/images/l/" + detail.getInt("object_id") + "." + detail.getString("ext")
                } else {
                    if(OptionsService.language == "en") {
                        "http://admin.media-library.example/data/charts/l/" + detail.getInt("object_id") + "." + detail.getString("ext")
                    } else {
                        "http://admin.media-library.example/data/charts_" + OptionsService.language + "/l/" + detail.getInt("object_id") + "." + detail.getString("ext")
                    }
                }
            }

            iv_image.setOnClickListener {
                PhotoFullWindow(context, R.layout.template_popup_photo_full, view, imgUrl)
            }

            // The screen width in pixels is passed to Glide as the target width, and the image is
            // centered inside the view behind a loading placeholder.
            val displayMetrics = DisplayMetrics()
            val windowsManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            windowsManager.defaultDisplay.getMetrics(displayMetrics)

            Glide.with(Application.getInstance().baseContext)
                    .load(imgUrl)
                    .centerInside()
                    .placeholder(R.drawable.image_loading)
                    .apply(RequestOptions().override(displayMetrics.widthPixels, 0))
                    .into(iv_image);

        } catch (ex: java.lang.Exception) {

        }

        // Html.fromHtml renders the description's markup, and a null field leaves the layout's own
        // text in place.
        if (!detail.isNull("description_long")) {
            desc.text = Html.fromHtml(detail.getString("description_long"))
        }

        if(!detail.isNull("source") && detail.getString("source") != "") {
            // The localized source label is bold and followed by a line break before the source
            // text.
            source.text = Html.fromHtml("<b>" + Application.getInstance().resources.getString(R.string.source) +"</b> <br/>" + detail.getString("source"))
        }

        // This size is applied even when the source text was left unset above.
        source.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17f));

    }
}
