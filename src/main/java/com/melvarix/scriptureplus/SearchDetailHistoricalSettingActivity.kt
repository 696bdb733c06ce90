/*
 * Shows one historical location passed in through the intent as a serialized GeoLocation, split
 * into info, map and 360° tour sections that the user switches between with three buttons.
 * onCreate does all the setup: it builds the image strip and large image from the location's image
 * URLs, loads the HTML description into a WebView that routes its links to verse popups or
 * external apps, fills the titles, requests the map when coordinates exist, and wires the tour
 * only when a street view URL is present. setButtons, showImage and loadImage then react to taps,
 * sharing arrImages, horizontalLayoutManager, adapterImages, mapTitleAndSubTitle and urlStreetView
 * with onCreate. onMapReady consumes location and zLevel, so these must be set before getMapAsync
 * is called.
 */
package com.melvarix.scriptureplus

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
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
import com.melvarix.scriptureplus.commons.FirebaseEvent
import com.melvarix.scriptureplus.commons.HtmlPrepare
import com.melvarix.scriptureplus.modal.CustomAlert
import com.melvarix.scriptureplus.modal.PhotoFullWindowGallery
import com.melvarix.scriptureplus.modal.VerseWindow
import com.melvarix.scriptureplus.models.Verse
import com.melvarix.scriptureplus.models.basic.ListData
import com.melvarix.scriptureplus.models.notes.GeoLocation

class SearchDetailHistoricalSettingActivity : ApplicationAppCompatActivityWithActionBar(), OnMapReadyCallback {
    private var dataListImages: RecyclerView? = null
    private var horizontalLayoutManager: LinearLayoutManager? = null
    private var image: ImageView? = null
    private val arrImages: ArrayList<ListData> = ArrayList<ListData>()
    private var adapterImages: GeoLocationsImagesRecyclerView? = null
    private var location: LatLng? = null
    /**
     * Map zoom used by onMapReady; stays 17 unless the location supplies a third map position.
     */
    private var zLevel = 17.0f
    private var geoLocation: GeoLocation? = null
    /**
     * Index 0 is the title and index 1 the optional subtitle; also reused as the analytics label
     * in setButtons.
     */
    private var mapTitleAndSubTitle: ArrayList<String>? = null
    /**
     * An empty string means the location has no tour, which both onCreate and setButtons check
     * before enabling the tour section.
     */
    private var urlStreetView: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_detail_historical_setting)

        //Set actionbar title
        getActionBarTitle().text = resources.getString(R.string.bv_historical)
        // Without a geoLocation extra, nothing beyond the layout and action bar title is set up.
        if (intent.getSerializableExtra("geoLocation") != null)
        {
            geoLocation = intent.getSerializableExtra("geoLocation") as GeoLocation
            image = findViewById<ImageView>(R.id.image)
            dataListImages = findViewById<RecyclerView>(R.id.dataListImages)
            horizontalLayoutManager = LinearLayoutManager(this@SearchDetailHistoricalSettingActivity).apply { orientation = LinearLayoutManager.HORIZONTAL }
            // Gives the strip an empty adapter with a no-op click handler so the RecyclerView has
            // an adapter before the images are processed.
            val adapter = GeoLocationsImagesRecyclerView(this@SearchDetailHistoricalSettingActivity, R.layout.template_recyclerview_geolocation_images, ArrayList<ListData>(), object: GeoLocationsImagesRecyclerView.OnItemClickListener {
                override fun onItemClicked(item: ListData) {
                }
            })
            dataListImages?.layoutManager = horizontalLayoutManager
            dataListImages?.adapter = adapter
            // Any exception in the setup below is printed and stops the remaining steps, so later
            // sections may stay unfilled.
            try {
                if (geoLocation!!.getImages().size > 0)
                {
                    for (item in geoLocation!!.getImages())
                    {
                        // Each image URL becomes a ListData; the URL with "/s/" replaced by "/l/"
                        // is the one displayed, e.g. ".../s/a.jpg" is loaded as ".../l/a.jpg".
                        val modelItem = ListData(item, false)
                        modelItem.setUrl(item)
                        modelItem.setUrlAlternative(item.replace("/s/", "/l/"))
                        arrImages.add(modelItem)
                    }
                    // The first image is shown large straight away and marked as selected.
                    loadImage(arrImages[0])
                    // With a single image adapterImages stays null, so only the large image is
                    // shown; with two or more the strip lists them all and a tap calls showImage.
                    if (arrImages.size > 1)
                        adapterImages = GeoLocationsImagesRecyclerView(this@SearchDetailHistoricalSettingActivity, R.layout.template_recyclerview_geolocation_images, arrImages, object: GeoLocationsImagesRecyclerView.OnItemClickListener {
                            override fun onItemClicked(item: ListData) {
                                showImage(item)
                            }
                        })
                    dataListImages?.adapter = adapterImages
                }
                else
                {
                    image!!.visibility = View.GONE
                }

                // The description is taken from the location with getContent(true) and passed
                // through AppRun.clearUrlSoldLDS before being wrapped by HtmlPrepare.historyTab.
                val content = AppRun.clearUrlSoldLDS(geoLocation!!.getContent(true))

                val webViewInfo = findViewById<WebView>(R.id.webViewInfo)
                webViewInfo.setBackgroundColor(Color.TRANSPARENT)
                val webSettings = webViewInfo.getSettings()
                webSettings.setJavaScriptEnabled(true)

                // Handles permission requests from embedded web content on API 23 and later.
                webViewInfo.webChromeClient = object : WebChromeClient() {
                    override fun onPermissionRequest(request: PermissionRequest) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // Only the protected media resource is granted; a request that asks
                            // for nothing else but other resources is denied outright.
                            val mediaResources = request.getResources().filter { it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID }.toTypedArray()
                            if (mediaResources.isNotEmpty())
                                request.grant(mediaResources)
                            else
                                request.deny()
                        }
                    }
                }

                // The android_res base URL lets the generated HTML refer to app resources by
                // relative path.
                webViewInfo.loadDataWithBaseURL("file:///android_res/", HtmlPrepare.historyTab(content!!, this), "text/html", "utf-8", null)
                // Each button switches the visible section through setButtons, which also styles
                // the buttons and logs an analytics event.
                findViewById<Button>(R.id.btnInfo).setOnClickListener{ setButtons("info") }
                findViewById<Button>(R.id.btnMap).setOnClickListener{ setButtons("map") }
                val mapPositions = geoLocation?.getMapPositions()
                mapTitleAndSubTitle = geoLocation?.getMapTitleAndSubTitle()
                // Titles are written to all three sections so the header stays the same whichever
                // section is visible.
                if (mapTitleAndSubTitle != null && mapTitleAndSubTitle!!.isNotEmpty())
                {
                    findViewById<TextView>(R.id.infoTitle).setText(mapTitleAndSubTitle!![0])
                    findViewById<TextView>(R.id.mapTitle).setText(mapTitleAndSubTitle!![0])
                    findViewById<TextView>(R.id.tourTitle).setText(mapTitleAndSubTitle!![0])
                    if (mapTitleAndSubTitle!!.size > 1)
                    {
                        findViewById<TextView>(R.id.infoSubTitle).setText(mapTitleAndSubTitle!![1])
                        findViewById<TextView>(R.id.mapSubTitle).setText(mapTitleAndSubTitle!![1])
                        findViewById<TextView>(R.id.tourSubTitle).setText(mapTitleAndSubTitle!![1])
                    }
                }

                webViewInfo.webViewClient = object : WebViewClient() {
                    // Always returns true, so the WebView never navigates away from the loaded
                    // description itself.
                    override fun shouldOverrideUrlLoading(wb: WebView, url: String): Boolean {
                        if (url.contains("app://")) {
                            val hashLinkData = AppRun.prepareInternalHashLinkForModal(url)
                            val verses = hashLinkData["verses"] as ArrayList<Verse>
                            val sverse = hashLinkData["sverse"] as Int
                            val reference = hashLinkData["reference"] as String
                            if (verses.size > 0)
                                VerseWindow(this@SearchDetailHistoricalSettingActivity, R.layout.template_modal_search_verse, window.decorView.findViewById(android.R.id.content), sverse, reference, verses){
                                    AppRun.setPreferenceString("verseReferrer", "popup")
                                    val intent = Intent(Intent.ACTION_VIEW)
                                    intent.data = Uri.parse(url)
                                    startActivity(intent)

                                }
                        } else {
                            // Any other link is opened in an external app; failures such as no
                            // matching app are silently ignored.
                            try {
                                val uri = Uri.parse(url)
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                startActivity(intent)
                            } catch (e: Exception) {
                            }
                        }
                        return true
                    }
                }

                // Titles and subtitles use an 8 dp interline converted to pixels and 23 sp or 17
                // sp base sizes, each scaled through AppRun's size helpers.
                findViewById<TextView>(R.id.infoTitle).setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppRun.calculateInterlineSize(8f), Application.instance.getResources().displayMetrics), 1f)
                findViewById<TextView>(R.id.infoTitle).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(23f))
                findViewById<TextView>(R.id.mapTitle).setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppRun.calculateInterlineSize(8f), Application.instance.getResources().displayMetrics), 1f)
                findViewById<TextView>(R.id.mapTitle).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(23f))
                findViewById<TextView>(R.id.tourTitle).setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppRun.calculateInterlineSize(8f), Application.instance.getResources().displayMetrics), 1f)
                findViewById<TextView>(R.id.tourTitle).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(23f))
                findViewById<TextView>(R.id.infoSubTitle).setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppRun.calculateInterlineSize(8f), Application.instance.getResources().displayMetrics), 1f)
                findViewById<TextView>(R.id.infoSubTitle).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17f))
                findViewById<TextView>(R.id.mapSubTitle).setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppRun.calculateInterlineSize(8f), Application.instance.getResources().displayMetrics), 1f)
                findViewById<TextView>(R.id.mapSubTitle).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17f))
                findViewById<TextView>(R.id.tourSubTitle).setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AppRun.calculateInterlineSize(8f), Application.instance.getResources().displayMetrics), 1f)
                findViewById<TextView>(R.id.tourSubTitle).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(17f))

                // Positions are read as latitude, longitude and optional zoom; e.g. [31.7, 35.2,
                // 15.0] centers there at zoom 15. With fewer than two entries the map is never
                // requested.
                if (mapPositions!!.size > 1)
                {
                    location = LatLng(mapPositions[0], mapPositions[1])
                    if (mapPositions.size > 2)
                        zLevel = mapPositions[2].toFloat()
                    // getMapAsync is only called after location is set, which onMapReady relies on
                    // when it unwraps location.
                    val supportMapFragment = (supportFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment)
                    supportMapFragment?.getMapAsync(this)
                }

                urlStreetView = geoLocation?.getUrlStreetMap()!!
                // The tour section is only activated when a street view URL exists; otherwise the
                // tour button keeps no click listener.
                if(urlStreetView!= "" ){
                    if (arrImages.isNotEmpty())
                        // The tour thumbnail reuses the first image's display URL.
                        Glide.with(Application.instance.baseContext).load(arrImages[0].getUrlAlternative()).centerCrop().placeholder(R.drawable.image_loading).into(findViewById<ImageView>(R.id.imageTour))


                    findViewById<ImageView>(R.id.imageTour).setOnClickListener{
                        try {
                            val uri = Uri.parse(urlStreetView)
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            startActivity(intent)
                        } catch (anfe: ActivityNotFoundException) {
                            CustomAlert(this@SearchDetailHistoricalSettingActivity, resources.getString(R.string.oops),resources.getString(R.string.mapsError)).show()
                        }
                        catch (e: Exception) {
                            CustomAlert(this@SearchDetailHistoricalSettingActivity, "Error",resources.getString(R.string.genericError)).show()
                        }
                    }

                    // Styles the tour button as an available, unselected tab.
                    findViewById<Button>(R.id.btnTour).background = Application.instance.getDrawable(R.drawable.btn_primary_white)
                    findViewById<Button>(R.id.btnTour).setTextColor(Application.instance.resources.getColor(R.color.color_light_primary))
                    findViewById<Button>(R.id.btnTour).setCompoundDrawablesWithIntrinsicBounds(Application.instance.getDrawable(R.drawable.btn_historical_tab_360), null, null, null)
                    findViewById<Button>(R.id.btnTour).setOnClickListener{ setButtons("tour") }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } catch (e: OutOfMemoryError){

            }
        }

    }
    override fun onResume() {
        super.onResume()
        FirebaseEvent.currentScreen(this, "Location View", "LocationView" , null)//Add Firebase event
    }
    /**
     * Hides all three sections and resets every button to its unselected look, then shows and
     * highlights only the section named by onSelect and logs its analytics event. An unknown value
     * leaves everything hidden.
     */
    private fun setButtons(onSelect: String = "info")
    {
        findViewById<LinearLayout>(R.id.section_info).visibility =  View.GONE
        findViewById<LinearLayout>(R.id.section_map).visibility =  View.GONE
        findViewById<LinearLayout>(R.id.section_tour).visibility =  View.GONE
        findViewById<Button>(R.id.btnInfo).background = Application.instance.getDrawable(R.drawable.btn_primary_white)
        findViewById<Button>(R.id.btnInfo).setTextColor(Application.instance.resources.getColor(R.color.color_light_primary))
        findViewById<Button>(R.id.btnInfo).setCompoundDrawablesWithIntrinsicBounds(Application.instance.getDrawable(R.drawable.btn_historical_tab_info), null, null, null)
        findViewById<Button>(R.id.btnMap).background = Application.instance.getDrawable(R.drawable.btn_primary_white)
        findViewById<Button>(R.id.btnMap).setTextColor(Application.instance.resources.getColor(R.color.color_light_primary))
        findViewById<Button>(R.id.btnMap).setCompoundDrawablesWithIntrinsicBounds(Application.instance.getDrawable(R.drawable.btn_historical_tab_map), null, null, null)

        // The tour button looks disabled whenever there is no street view URL.
        if(urlStreetView!= "" ){
            findViewById<Button>(R.id.btnTour).background = Application.instance.getDrawable(R.drawable.btn_primary_white)
            findViewById<Button>(R.id.btnTour).setTextColor(Application.instance.resources.getColor(R.color.color_light_primary))
            findViewById<Button>(R.id.btnTour).setCompoundDrawablesWithIntrinsicBounds(Application.instance.getDrawable(R.drawable.btn_historical_tab_360), null, null, null)
        }
        else{
            findViewById<Button>(R.id.btnTour).background = Application.instance.getDrawable(R.drawable.btn_primary_white)
            findViewById<Button>(R.id.btnTour).setTextColor(Application.instance.resources.getColor(R.color.color_light_disabled_historical_title))
            findViewById<Button>(R.id.btnTour).setCompoundDrawablesWithIntrinsicBounds(Application.instance.getDrawable(R.drawable.btn_historical_tab_360_deactivated), null, null, null)
        }
        // Falls back to a single space when no title exists, so the analytics call always receives
        // a label.
        val AnalyticternalTitleResponseMessage = if (mapTitleAndSubTitle != null && mapTitleAndSubTitle!!.isNotEmpty()) mapTitleAndSubTitle!![0] else " "
        if (onSelect == "info")
        {
            FirebaseEvent.StudyFirebaseSendEvent(this@SearchDetailHistoricalSettingActivity, 0,  AnalyticternalTitleResponseMessage, "location_info", "Location Info View", "LocationInfoView") //Add Firebase event
            findViewById<LinearLayout>(R.id.section_info).visibility =  View.VISIBLE
            findViewById<Button>(R.id.btnInfo).background = Application.instance.getDrawable(R.drawable.btn_primary_light)
            findViewById<Button>(R.id.btnInfo).setTextColor(Application.instance.resources.getColor(R.color.colorWhite))
            findViewById<Button>(R.id.btnInfo).setCompoundDrawablesWithIntrinsicBounds(Application.instance.getDrawable(R.drawable.btn_historical_tab_info_disabled), null, null, null)
        }
        if (onSelect == "map")
        {
            FirebaseEvent.StudyFirebaseSendEvent(this@SearchDetailHistoricalSettingActivity, 0, AnalyticternalTitleResponseMessage, "location_map", "Location Map View", "LocationMapView") //Add Firebase event
            findViewById<LinearLayout>(R.id.section_map).visibility =  View.VISIBLE
            findViewById<Button>(R.id.btnMap).background = Application.instance.getDrawable(R.drawable.btn_primary_light)
            findViewById<Button>(R.id.btnMap).setTextColor(Application.instance.resources.getColor(R.color.colorWhite))
            findViewById<Button>(R.id.btnMap).setCompoundDrawablesWithIntrinsicBounds(Application.instance.getDrawable(R.drawable.btn_historical_tab_map_disabled), null, null, null)
        }
        // Selecting the tour is ignored without a street view URL, leaving all sections hidden.
        if (onSelect == "tour" && urlStreetView != ""){
            FirebaseEvent.StudyFirebaseSendEvent(this@SearchDetailHistoricalSettingActivity, 0, AnalyticternalTitleResponseMessage, "location_tour", "Location Tour View", "LocationTourView") //Add Firebase event
            findViewById<LinearLayout>(R.id.section_tour).visibility =  View.VISIBLE
            findViewById<Button>(R.id.btnTour).background = Application.instance.getDrawable(R.drawable.btn_primary_light)
            findViewById<Button>(R.id.btnTour).setTextColor(Application.instance.resources.getColor(R.color.colorWhite))
            findViewById<Button>(R.id.btnTour).setCompoundDrawablesWithIntrinsicBounds(Application.instance.getDrawable(R.drawable.btn_historical_tab_360_disabled), null, null, null)
        }
    }
    /**
     * Called from strip taps and from the full screen gallery callback, so both the large image
     * and the strip follow the chosen image.
     */
    fun showImage(item: ListData)
    {
        loadImage(item)
        val smoothScroller = CenterSmoothHorizontalScroller(this@SearchDetailHistoricalSettingActivity) //Handle dynamic index position
        // Scrolls the strip to the tapped image's index in arrImages, using the scroller that
        // centers it in view.
        smoothScroller.setTargetPosition(arrImages.indexOf(item))
        horizontalLayoutManager?.startSmoothScroll(smoothScroller)
    }
    /**
     * Displays the item's alternative URL in the large image and moves the selected flag to it.
     */
    private fun loadImage(item: ListData)
    {
        image?.visibility =  View.VISIBLE
        Glide.with(Application.instance.baseContext).load(item.getUrlAlternative()).centerCrop().placeholder(R.drawable.image_loading).into(image!!)
        // Clears every selection first so only one image is marked; the match is made by label
        // rather than by object.
        arrImages.map { it.setSelected(false) }
        arrImages.find { it.getLabel() == item.getLabel() }?.setSelected(true)
        // Pushes the new selection to the strip adapter; with a single image adapterImages is null
        // and this is skipped.
        adapterImages?.updateData(arrImages)
        // Tapping the large image opens a full screen gallery of all images starting at this item;
        // picking another there calls showImage.
        image!!.setOnClickListener{
            PhotoFullWindowGallery(this@SearchDetailHistoricalSettingActivity, R.layout.template_popup_photo_full_gallery, window.decorView.rootView, item, arrImages, true ){ showImage(it) }
        }
    }
    /**
     * Places a marker at the stored location and centers the camera on it at zLevel in hybrid map
     * mode.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        // A null map leaves the fragment without a marker or camera move.
        if (googleMap == null) {
            return
        }
        val markerOptions = MarkerOptions()
        googleMap.addMarker(markerOptions.position(location!!).title(""))
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, zLevel))
        googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID
    }
    /**
     * The up arrow behaves like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        super.onBackPressed()
        return false
    }
    /**
     * Every way of closing the screen ends with the slide-left/slide-right transition.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)

    }

    /**
     * Inflates the header menu that holds the share action.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.header_sharing, menu);
        super.onCreateOptionsMenu(menu)
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId())  {
            // Shares the displayed title plus the subtitle and the location's HTML content joined
            // by a <br>; errors are printed and the share is skipped.
            R.id.share -> {
                try {

                    val title = findViewById<TextView>(R.id.infoTitle).getText().toString()
                    val subTitle = findViewById<TextView>(R.id.infoSubTitle).getText()
                    val contentConverted = geoLocation?.getContent(true)
                    val text = subTitle.toString() + "<br>" + contentConverted.toString()
                    Share(this@SearchDetailHistoricalSettingActivity).text(title, text)
                } catch(e: Exception){ e.printStackTrace() }
            }
        }
        // The item is still passed to the base class after sharing, so other items keep the
        // default handling.
        return super.onOptionsItemSelected(item)
    }
}
