/*
 * Shows the place linked to one verse. It sends users who are not logged in to the account screen,
 * then loads the verse's contents and builds GeoLocation entries from them. The first entry fills
 * an image strip, an HTML info page, a map and an optional 360° tour. setButtons switches between
 * the three sections. loadImage and showImage share arrImages and the selection state. location
 * and zLevel must be set before getMapAsync so that onMapReady can read them. Leaving the screen
 * goes through the finish override, which always starts MainActivity.
 */
package com.melvarix.scriptureplus

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.FileUriExposedException
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.melvarix.scriptureplus.adapter.gallery.GeoLocationsImagesRecyclerView
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.application.ApplicationAppCompatActivityWithActionBar
import com.melvarix.scriptureplus.application.Share
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.commons.CenterSmoothHorizontalScroller
import com.melvarix.scriptureplus.commons.CustomSVProgressHUD
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.HtmlPrepare
import com.melvarix.scriptureplus.commons.SVProgressHUD
import com.melvarix.scriptureplus.modal.CustomAlert
import com.melvarix.scriptureplus.modal.PhotoFullWindowGallery
import com.melvarix.scriptureplus.modal.VerseWindow
import com.melvarix.scriptureplus.models.Verse
import com.melvarix.scriptureplus.models.basic.ListData
import com.melvarix.scriptureplus.models.notes.GeoLocation
import com.melvarix.scriptureplus.service.ChapterService
import com.melvarix.scriptureplus.service.UsersService
import org.json.JSONObject

/**
 * The activity registers itself as the map callback, so onMapReady runs only after the onCreate
 * callback has called getMapAsync, and only if the layout holds a SupportMapFragment with id map.
 */
class HistoryTabGeoLocationActivity : ApplicationAppCompatActivityWithActionBar(), OnMapReadyCallback {

    var image: ImageView? = null
    var dataListImages: RecyclerView? = null
    private var horizontalLayoutManager: LinearLayoutManager? = null
    /**
     * Holds one ListData per image of the chosen location, in server order. loadImage changes the
     * selected flags here, and showImage and the full-screen gallery use it to find positions.
     */
    var arrImages = ArrayList<ListData>()
    var adapterImages: GeoLocationsImagesRecyclerView? = null
    var geoLocation: GeoLocation? = null
    var location: LatLng? = null
    /**
     * Default camera zoom, kept when the location gives only latitude and longitude.
     */
    var zLevel: Float = 17f
    /**
     * An empty string means the location has no tour. setButtons checks this to decide whether the
     * tour button is styled as disabled and whether the tour section can open.
     */
    var urlStreetView: String = ""
    /**
     * Index 0 is the title and index 1 the optional subtitle. These are shown in all three
     * sections and sent with the analytics events.
     */
    var mapTitleAndSubTitle: ArrayList<String>? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_geo_location)

        getActionBarTitle().setText(Application.instance.resources?.getString(R.string.location))

        // Both ids default to 0 when the extra is missing. They are needed for the fetch and for
        // the return path after login.
        val verseId                     = intent.getIntExtra("verse_id", 0)
        val chapterId                   = intent.getIntExtra("element_id", 0)

        if (!UsersService.isLoggedIn()) {
            finish()

            val history = Intent(this, com.melvarix.scriptureplus.AccountActivity::class.java)
            // The return path is the screen name and both ids joined by pipes; for example, verse
            // 12 in element 34 gives "HistoryTabGeoLocationActivity|12|34". The finish override
            // has already started MainActivity at this point, so the account screen opens on top
            // of it.
            history.putExtra("return_to", "HistoryTabGeoLocationActivity|" + verseId + "|" + chapterId.toString())

            startActivity(history)
            return
        }

        val context: Context = this
        // The progress overlay stays up until one of the two ChapterService callbacks dismisses
        // it, on success or on failure.
        val hud = CustomSVProgressHUD(context)
        hud.showWithMaskType(SVProgressHUD.SVProgressHUDMaskType.None)

        image = findViewById<ImageView>(R.id.image)
        dataListImages = findViewById<RecyclerView>(R.id.dataListImages)

        horizontalLayoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        dataListImages?.setLayoutManager(horizontalLayoutManager)

        // An empty adapter is attached at once. The strip is only replaced once the contents
        // arrive, and tapping an item here does nothing.
        val adapter = GeoLocationsImagesRecyclerView(context, R.layout.template_recyclerview_geolocation_images, ArrayList<ListData>(), object : GeoLocationsImagesRecyclerView.OnItemClickListener {
            override fun onItemClicked(item: ListData) { }
        })

        dataListImages?.setAdapter(adapter)

        // The first lambda receives the verse contents as a JSONObject and the second is the
        // failure path. All view setup below happens in the success lambda, after the overlay is
        // gone.
        ChapterService.getContentsVerse(
                verseId,
                {

                hud.dismiss()

                // Entries are collected in a fixed order: locations, then rooms, then cities, then
                // sites. Only arr[0] is used later, so a location always takes priority over a
                // room, city or site.
                val arr = ArrayList<GeoLocation>()

                var data: JSONObject

                // Creating all locations
                for (i in 0..it.getJSONArray("geo_locations").length() - 1) {

                    // For an empty array the range 0..-1 is empty and the loop is skipped.
                    // getJSONArray throws if the key is missing, and these loops are outside the
                    // try below.
                    data = it.getJSONArray("geo_locations").getJSONObject(i)
                    arr.add(GeoLocation(data, "full_data"))

                }

                // Creating all rooms
                for (i in 0..it.getJSONArray("geo_rooms").length() - 1) {

                    data = it.getJSONArray("geo_rooms").getJSONObject(i)
                    arr.add(GeoLocation(data, "full_data"))

                }

                // Creating all cities
                for (i in 0..it.getJSONArray("geo_cities").length() - 1) {

                    data = it.getJSONArray("geo_cities").getJSONObject(i)
                    arr.add(GeoLocation(data, "full_data"))

                }

                // Creating all sites
                for (i in 0..it.getJSONArray("geo_sites").length() - 1) {

                    data = it.getJSONArray("geo_sites").getJSONObject(i)
                    arr.add(GeoLocation(data, "full_data"))

                }

                // With no entries of any kind the screen keeps only its empty layout.
                if (arr.size > 0) {

                    try {

                        // Everything from here to the end of the block runs in one try. A failure
                        // at any step skips all later setup, including the map, the tour and the
                        // text sizes.
                        geoLocation = arr[0]

                        if (geoLocation!!.images.size > 0) {

                            for (i in geoLocation!!.images) {

                                val img = ListData( i, false)

                                img.url = i
                                // The larger variant is made by swapping the path segment; for
                                // example, ".../s/a.jpg" becomes ".../l/a.jpg". The main image,
                                // the tour preview and the gallery all load urlAlternative, not
                                // url.
                                img.urlAlternative = i.replace("/s/", "/l/")

                                arrImages!!.add(img)
                            }

                            // Shows the first image straight away and marks it as selected.
                            loadImage(arrImages!![0])

                            // With only one image, adapterImages stays null and no clickable
                            // thumbnail strip is built for it.
                            if (arrImages!!.size > 1) {
                                adapterImages = GeoLocationsImagesRecyclerView(this, R.layout.template_recyclerview_geolocation_images, arrImages, object : GeoLocationsImagesRecyclerView.OnItemClickListener {
                                    override fun onItemClicked(item: ListData) {
                                        showImage(item)
                                    }
                                })
                            }

                            // This replaces the empty placeholder adapter set in onCreate.
                            dataListImages?.setAdapter(adapterImages)

                        } else {
                            // With no images the large image is hidden, and the tour preview below
                            // keeps only its placeholder.
                            image!!.setVisibility(View.GONE)
                        }

                        val t = geoLocation?.getContent(true)

                        // The content is first cleaned by AppRun.clearUrlSoldLDS and then wrapped
                        // by HtmlPrepare.historyTab before loading.
                        val x = AppRun.clearUrlSoldLDS(t!!)

                        val webView = findViewById<WebView>(R.id.webViewInfo)
                        webView.setBackgroundColor(Color.TRANSPARENT)

                        // JavaScript is enabled, but the chrome client below denies every
                        // permission request the page makes.
                        webView?.getSettings()?.setJavaScriptEnabled(true)

                        webView?.setWebChromeClient(object : WebChromeClient() {
                            // Device resources are not offered to the page content
                            override fun onPermissionRequest(request: PermissionRequest) {
                                request.deny()
                            }
                        })

                        // With the android_res base URL, relative paths in the HTML resolve
                        // against the app's own resources.
                        webView.loadDataWithBaseURL("file:///android_res/", HtmlPrepare.historyTab(x!!, this), "text/html", "utf-8", null);

                        findViewById<Button>(R.id.btnInfo).setOnClickListener {
                            setButtons("info")
                        }

                        findViewById<Button>(R.id.btnMap).setOnClickListener {
                            setButtons("map")
                        }

                        // Read before the try reaches the map step. The !! there throws into the
                        // outer catch if the location has no positions.
                        val mapPositions = geoLocation?.mapPositions

                        mapTitleAndSubTitle = geoLocation?.mapTitleAndSubTitle

                        // The title is copied into the info, map and tour headers. The subtitle is
                        // filled only when a second entry exists, so with a single entry the
                        // subtitle views keep their layout text.
                        if (mapTitleAndSubTitle.isNullOrEmpty() == false) {

                            findViewById<TextView>(R.id.infoTitle).text = mapTitleAndSubTitle!![0]
                            findViewById<TextView>(R.id.mapTitle).text = mapTitleAndSubTitle!![0]
                            findViewById<TextView>(R.id.tourTitle).text = mapTitleAndSubTitle!![0]

                            if (mapTitleAndSubTitle!!.size > 1) {
                                findViewById<TextView>(R.id.infoSubTitle).text = mapTitleAndSubTitle!![1]
                                findViewById<TextView>(R.id.mapSubTitle).text  = mapTitleAndSubTitle!![1]
                                findViewById<TextView>(R.id.tourSubTitle).text = mapTitleAndSubTitle!![1]
                            }

                        }

                        // Returning true for every URL means the WebView itself never navigates.
                        // Each link is handled here, either as a verse popup or as an outside
                        // viewer.
                        webView?.setWebViewClient(object : WebViewClient() {
                            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {

                                // Internal links are parsed into the verses they point to, the
                                // verse they came from and a reference label. The casts assume
                                // AppRun returns these three keys with these types.
                                if (url!!.contains("app://")) {
                                    // Generic App Links
                                    val h = AppRun.prepareInternalHashLinkForModal(url)

                                    val verses      = h["verses"] as ArrayList<Verse>
                                    val sourceVerse = h["sverse"] as Int
                                    val reference   = h["reference"] as String

                                    // If the link resolves to no verses, nothing happens.
                                    if (verses.size > 0) {
                                        VerseWindow(
                                                this@HistoryTabGeoLocationActivity,
                                                R.layout.template_modal_search_verse,
                                                this@HistoryTabGeoLocationActivity.getWindow().getDecorView().findViewById(android.R.id.content),
                                                sourceVerse,
                                                reference,
                                                verses,
                                                {
                                                    AppRun.setPreferenceString("verseReferrer", "popup")
                                                    val openURL = Intent(Intent.ACTION_VIEW)
                                                    openURL.data = Uri.parse(url)
                                                    startActivity(openURL)
                                                }
                                        )
                                    }

                                } else {
                                    // Both branches log the external URL and then open it with
                                    // ACTION_VIEW. Any exception from parsing or starting the
                                    // activity is swallowed, so a link with no handler does
                                    // nothing.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){

                                        try {
                                            val u = Uri.parse(url)
                                            val openURL = Intent(Intent.ACTION_VIEW, u)
                                            // This reads the subtitle at index 1, or a single
                                            // space when there is none.
                                            FirebaseEvent.externalUrl(u, "location_info", verseId.toString(), mapTitleAndSubTitle?.getOrNull(1) ?: " ")
                                            startActivity(openURL)
                                        } catch (exception: Exception) {

                                        } catch (exception: FileUriExposedException) {

                                        } catch (exception: ActivityNotFoundException) {

                                        }
                                    } else {

                                        try {
                                            val u = Uri.parse(url)
                                            val openURL = Intent(Intent.ACTION_VIEW, u)
                                            FirebaseEvent.externalUrl(u, "location_info", verseId.toString(), mapTitleAndSubTitle?.getOrNull(1) ?: " ")
                                            startActivity(openURL)
                                        } catch (exception: Exception) {

                                        } catch (exception: ActivityNotFoundException) { }

                                    }
                                }

                                return true
                            }
                        })

                        // The scale factors come from AppRun and are applied to the six header
                        // TextViews. 23 is the base size for titles and 17 for subtitles.
                        val h8  = AppRun.calculateInterlineSize(8f)
                        val f23 = AppRun.calculateFontSize(23f)
                        val f17 = AppRun.calculateFontSize(17f)
                        // Line spacing is given in dp and turned into pixels for setLineSpacing.
                        // If calculateInterlineSize returned 8 on a screen with density 2.0, the
                        // extra spacing would be 16 px.
                        val h8Px  = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, h8, Application.instance.resources.displayMetrics)

                        findViewById<TextView>(R.id.infoTitle).setLineSpacing(h8Px, 1f)
                        findViewById<TextView>(R.id.infoTitle).setTextSize(TypedValue.COMPLEX_UNIT_SP, f23)

                        findViewById<TextView>(R.id.mapTitle).setLineSpacing(h8Px, 1f)
                        findViewById<TextView>(R.id.mapTitle).setTextSize(TypedValue.COMPLEX_UNIT_SP, f23)

                        findViewById<TextView>(R.id.tourTitle).setLineSpacing(h8Px, 1f)
                        findViewById<TextView>(R.id.tourTitle).setTextSize(TypedValue.COMPLEX_UNIT_SP, f23)

                        findViewById<TextView>(R.id.infoSubTitle).setLineSpacing(h8Px, 1f)
                        findViewById<TextView>(R.id.infoSubTitle).setTextSize(TypedValue.COMPLEX_UNIT_SP, f17)

                        findViewById<TextView>(R.id.mapSubTitle).setLineSpacing(h8Px, 1f)
                        findViewById<TextView>(R.id.mapSubTitle).setTextSize(TypedValue.COMPLEX_UNIT_SP, f17)

                        findViewById<TextView>(R.id.tourSubTitle).setLineSpacing(h8Px, 1f)
                        findViewById<TextView>(R.id.tourSubTitle).setTextSize(TypedValue.COMPLEX_UNIT_SP, f17)

                        // mapPositions holds latitude, longitude and zoom in that order. Without
                        // a zoom entry the default zLevel is kept.
                        if (mapPositions!!.size > 1) {
                            // For example, positions [31.77, 35.21] give zoom 17, and [31.77,
                            // 35.21, 12.0] give zoom 12.
                            location = LatLng(mapPositions[0], mapPositions[1])
                            zLevel = mapPositions.getOrNull(2)?.toFloat() ?: zLevel

                            // The fragment lookup is nullable. Without a SupportMapFragment,
                            // getMapAsync is never called and the map section stays empty.
                            val mapFragment = (supportFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment)
                            mapFragment?.getMapAsync(this)
                        }

                        // A null urlStreetMap throws here into the outer catch. An empty one
                        // leaves the tour disabled.
                        urlStreetView = geoLocation?.urlStreetMap!!

                        if (urlStreetView != "") {

                            // The tour preview reuses the first gallery image in its larger form.
                            if (arrImages.isEmpty() == false) {

                                Glide.with(Application.instance.baseContext)
                                        .load(arrImages!![0].urlAlternative)
                                        .centerCrop()
                                        .placeholder(R.drawable.image_loading)
                                        .into(findViewById<ImageView>(R.id.imageTour))

                            }

                            // The tour URL is opened outside the app. A missing handler shows the
                            // maps alert, and any other failure shows the generic error.
                            findViewById<ImageView>(R.id.imageTour).setOnClickListener {

                                try {

                                    val i = Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(urlStreetView)
                                    );

                                    startActivity(i)
                                } catch(e: ActivityNotFoundException){

                                    CustomAlert(this, this.resources.getString(R.string.oops), this.resources.getString(R.string.mapsError)).show()
                                }

                                catch (e: Exception) {
                                    CustomAlert(this, "Error", this.resources.getString(R.string.genericError)).show()
                                }


                            }

                            // The tour button gets its active icon and colour and its click
                            // handler only when a tour exists. Otherwise it keeps its layout
                            // styling until setButtons runs.
                            findViewById<Button>(R.id.btnTour).setBackground(Application.instance.getDrawable(R.drawable.btn_primary_white))
                            findViewById<Button>(R.id.btnTour).setTextColor(Application.instance.resources.getColor(R.color.color_light_primary))

                            findViewById<Button>(R.id.btnTour).setCompoundDrawablesWithIntrinsicBounds(Application.instance.getDrawable(R.drawable.btn_historical_tab_360), null, null, null);

                            findViewById<Button>(R.id.btnTour).setOnClickListener {
                                setButtons("tour")
                            }

                        }

                    } catch (e: Exception) {
                        // OutOfMemoryError is caught too, so a failed image decode or HTML load
                        // leaves a partly built screen instead of a crash.
                        e.printStackTrace()
                    } catch (e: java.lang.OutOfMemoryError) {
                    }
                }

            }, {
                // On failure only the overlay is removed, and the screen stays empty.
                hud.dismiss()
            })

    }

    override fun onResume() {
        super.onResume()

        FirebaseEvent.currentScreen(this, "Location View", "LocationView", null)
    }

    /**
     * Every call first hides all three sections and resets each button to the unselected style,
     * then shows only the chosen section. The three checks are separate ifs, so an unknown value
     * leaves every section hidden.
     */
    fun setButtons(onSelect: String = "info") {
        findViewById<LinearLayout>(R.id.section_info).visibility = View.GONE
        findViewById<LinearLayout>(R.id.section_map).visibility = View.GONE
        findViewById<LinearLayout>(R.id.section_tour).visibility = View.GONE

        findViewById<Button>(R.id.btnInfo).setBackground(Application.instance.getDrawable(R.drawable.btn_primary_white))
        findViewById<Button>(R.id.btnInfo).setTextColor(Application.instance.resources.getColor(R.color.color_light_primary))
        findViewById<Button>(R.id.btnInfo).setCompoundDrawablesWithIntrinsicBounds(Application.instance.getDrawable(R.drawable.btn_historical_tab_info), null, null, null);

        findViewById<Button>(R.id.btnMap).setBackground(Application.instance.getDrawable(R.drawable.btn_primary_white))
        findViewById<Button>(R.id.btnMap).setTextColor(Application.instance.resources.getColor(R.color.color_light_primary))
        findViewById<Button>(R.id.btnMap).setCompoundDrawablesWithIntrinsicBounds(Application.instance.getDrawable(R.drawable.btn_historical_tab_map), null, null, null);

        // The tour button's reset style depends on whether a tour exists, so with no tour it
        // always looks disabled.
        if (urlStreetView != "") {
            findViewById<Button>(R.id.btnTour).setBackground(Application.instance.getDrawable(R.drawable.btn_primary_white))
            findViewById<Button>(R.id.btnTour).setTextColor(Application.instance.resources.getColor(R.color.color_light_primary))
            findViewById<Button>(R.id.btnTour).setCompoundDrawablesWithIntrinsicBounds(Application.instance.getDrawable(R.drawable.btn_historical_tab_360), null, null, null);
        } else {
            findViewById<Button>(R.id.btnTour).setBackground(Application.instance.getDrawable(R.drawable.btn_primary_white))
            findViewById<Button>(R.id.btnTour).setTextColor(Application.instance.resources.getColor(R.color.color_light_disabled_historical_title))
            findViewById<Button>(R.id.btnTour).setCompoundDrawablesWithIntrinsicBounds(Application.instance.getDrawable(R.drawable.btn_historical_tab_360_deactivated), null, null, null);
        }

        if (onSelect == "info") {

            // A single space stands in for the title when none is known, so the event never gets
            // an empty name.
            var mapTitle = if (!(mapTitleAndSubTitle.isNullOrEmpty())) { mapTitleAndSubTitle!![0] } else { " " }
            FirebaseEvent.StudyFirebaseSendEvent(this, 0, mapTitle, "location_info", "Location Info View", "LocationInfoView")

            findViewById<LinearLayout>(R.id.section_info).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnInfo).setBackground(Application.instance.getDrawable(R.drawable.btn_primary_light))
            findViewById<Button>(R.id.btnInfo).setTextColor(Application.instance.resources.getColor(R.color.colorWhite))
            findViewById<Button>(R.id.btnInfo).setCompoundDrawablesWithIntrinsicBounds(Application.instance.getDrawable(R.drawable.btn_historical_tab_info_disabled), null, null, null);

        }

        if (onSelect == "map") {

            var mapTitle = if (!(mapTitleAndSubTitle.isNullOrEmpty())) { mapTitleAndSubTitle!![0] } else { " " }
            FirebaseEvent.StudyFirebaseSendEvent(this, 0, mapTitle, "location_map", "Location Map View", "LocationMapView")

            findViewById<LinearLayout>(R.id.section_map).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnMap).setBackground(Application.instance.getDrawable(R.drawable.btn_primary_light))
            findViewById<Button>(R.id.btnMap).setTextColor(Application.instance.resources.getColor(R.color.colorWhite))
            findViewById<Button>(R.id.btnMap).setCompoundDrawablesWithIntrinsicBounds(Application.instance.getDrawable(R.drawable.btn_historical_tab_map_disabled), null, null, null);

        }

        // Even when "tour" is asked for, the section opens only if a tour URL exists. Otherwise
        // every section stays hidden.
        if (onSelect == "tour") {

            if (urlStreetView != "") {
                var mapTitle = if (!(mapTitleAndSubTitle.isNullOrEmpty())) { mapTitleAndSubTitle!![0] } else { " " }
                FirebaseEvent.StudyFirebaseSendEvent(this, 0, mapTitle, "location_tour", "Location Tour View", "LocationTourView")

                findViewById<LinearLayout>(R.id.section_tour).visibility = View.VISIBLE

                findViewById<Button>(R.id.btnTour).setBackground(Application.instance.getDrawable(R.drawable.btn_primary_light))
                findViewById<Button>(R.id.btnTour).setTextColor(Application.instance.resources.getColor(R.color.colorWhite))
                findViewById<Button>(R.id.btnTour).setCompoundDrawablesWithIntrinsicBounds(Application.instance.getDrawable(R.drawable.btn_historical_tab_360_disabled), null, null, null);

            }

        }

    }

    /**
     * Called from thumbnail taps and from the full-screen gallery's refresh callback. It shows the
     * image and then centres its thumbnail in the strip.
     */
    fun showImage(item: ListData) {
        loadImage(item)

        val s = CenterSmoothHorizontalScroller(this)
        // indexOf relies on ListData equality. An item not found in arrImages gives -1 as the
        // scroll target.
        s.setTargetPosition(arrImages.indexOf(item))
        horizontalLayoutManager?.startSmoothScroll(s)
    }

    /**
     * Loads the larger image, moves the single selected flag to the item and resets the tap
     * handler so the gallery opens on this item.
     */
    fun loadImage(item: ListData) {
        image?.setVisibility(View.VISIBLE)

        val t = Glide.with(Application.instance.baseContext)
                .load(item.urlAlternative)
                .centerCrop()
                .placeholder(R.drawable.image_loading)

        t.into(image!!)

        // All flags are cleared first, so at most one entry is selected afterwards.
        for (i in arrImages) {
            i.selected = false
        }

        // Matching is by label, not by identity. When two entries share a label, the first one is
        // marked.
        val img = arrImages.firstOrNull{ it.label == item.label}

        if (img != null) {
            img.selected = true
        }

        // adapterImages is null when there is only one image, so this does nothing in that case.
        adapterImages?.updateData(arrImages)

        // The listener is replaced on each call, so the full-screen gallery always opens on the
        // last loaded item with the whole list. Its refresh callback loops back into showImage.
        image!!.setOnClickListener {
            PhotoFullWindowGallery(
                    this,
                    R.layout.template_popup_photo_full_gallery,
                    this.getWindow().getDecorView().getRootView(),
                    item,
                    arrImages,
                    true,
                    refresh = { i ->
                        showImage(i)
                    },
            )
        }
    }

    /**
     * location is set by the onCreate callback before getMapAsync is called, so it is not null by
     * the time this runs.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        run {
            if (googleMap == null) {
                return
            }

            // The marker has an empty title, so tapping it shows no label text.
            googleMap!!.addMarker(MarkerOptions().position(location!!).title(""))
            googleMap!!.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zLevel))

            // Satellite imagery with labels
            googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID
        }
    }

    /**
     * Up navigation is routed through back handling, which ends in the finish override and so
     * opens MainActivity.
     */
    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        return false
    }

    /**
     * Every finish, including the login redirect, starts MainActivity with a slide-right
     * transition instead of only closing this screen.
     */
    public override fun finish() {
        super.finish()

        val i = Intent(this, MainActivity::class.java)
        startActivity(i)
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
    }

    /**
     * The sharing menu is inflated before calling super, and returning true keeps it shown.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menuInflater.inflate(R.menu.header_sharing, menu)

        super.onCreateOptionsMenu(menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.share -> {

                try {

                    // The title is read from the on-screen view, so before the data loads it is
                    // the layout's default text.
                    val title = findViewById<TextView>(R.id.infoTitle).text.toString()
                    val subTitle = findViewById<TextView>(R.id.infoSubTitle).text
                    val c = geoLocation?.getContent(true) ?: ""
                    // The subtitle and the raw content are joined with an HTML line break; for
                    // example, "Judea" with "<p>Text</p>" gives "Judea<br><p>Text</p>". The
                    // content is not cleaned as it is for the web view.
                    val title2 = subTitle.toString() + "<br>" + c
                    Share(this).text(title, title2)

                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }

        // Share is handled above, but super is still called for every item, share included.
        return super.onOptionsItemSelected(item)
    }
}
