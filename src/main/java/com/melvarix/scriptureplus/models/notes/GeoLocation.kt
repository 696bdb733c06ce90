/*
 * Parses a JSON object into a place record with images and optional nested country, state, region,
 * city, site, location and room parts, then builds map data, a Street View link and HTML from it.
 * The comma-separated codes in structure choose which nested part each output reads: the first
 * code drives the map, title and link methods, and every code adds to the HTML. The codes in
 * subtitle name which of city, state and country make up the subtitle line. Only "full_data" input
 * fills the nested parts and structure, so the map methods need that form with the matching part
 * present.
 */
package com.melvarix.scriptureplus.models.notes

import org.json.JSONArray
import org.json.JSONObject

class GeoLocation(jsonObject: JSONObject, dataFormat: String) : AbstractContent() {
    // Full Data
	var name: String
	var structure: String
	var subtitle: String
	var images: ArrayList<String>
	var imagesThumbnails: ArrayList<String>
	var images360: ArrayList<String>
	var images360Thumbnails: ArrayList<String>
	var country: GeoLocationCountry? = null
	var state: GeoLocationState? = null
	var region: GeoLocationRegion? = null
	var city: GeoLocationCity? = null
	var site: GeoLocationSite? = null
	var location: GeoLocationLocation? = null
	var room: GeoLocationRoom? = null

	/**
	 * Every property gets a default first, so each one has a value whichever input branch runs.
	 */
	init {
		name = ""
		structure = ""
		subtitle = ""
		images = ArrayList<String>()
		imagesThumbnails = ArrayList<String>()
		images360 = ArrayList<String>()
		images360Thumbnails = ArrayList<String>()
		
		if (dataFormat == "full_data"){
			super.initialize(jsonObject, "GeoLocation")

			
      // Missing keys fall back to an empty string instead of throwing. Later methods also compare
      // values against the text "null".
      this.name = if (jsonObject.has("name")) jsonObject.getString("name") else ""
	    this.structure = if (jsonObject.has("structure")) jsonObject.getString("structure") else ""
			this.subtitle = if (jsonObject.has("subtitle")) jsonObject.getString("subtitle") else ""

      if (jsonObject.has("images")){
        val objImages = jsonObject.getJSONArray("images")
        // Keeps only entries whose path contains "/s/", ignoring case.
        this.images = ArrayList<String>(listOfRefString(objImages).filter{ it.contains("/s/", true) })        
      }

			if (jsonObject.has("360-images")){
        val objImages = jsonObject.getJSONArray("360-images")
        // The same array is split in two by the ".thumb." marker, ignoring case; for example
        // ["a.jpg", "a.THUMB.jpg"] gives images360 ["a.jpg"] and images360Thumbnails
        // ["a.THUMB.jpg"].
        this.images360 = ArrayList<String>(listOfRefString(objImages).filter{ !it.contains(".thumb.", true) })
        this.images360Thumbnails = ArrayList<String>(listOfRefString(objImages).filter{ it.contains(".thumb.", true) })
      }

		
      // Each nested part is built, in full_data form, only when its key is present; otherwise it
      // stays null.
      if (jsonObject.has("country")) {
      this.country = GeoLocationCountry(jsonObject.getJSONObject("country"), "full_data")
      }
      if (jsonObject.has("state")) {
      this.state = GeoLocationState(jsonObject.getJSONObject("state"), "full_data")
      }
      if (jsonObject.has("region")) {
      this.region = GeoLocationRegion(jsonObject.getJSONObject("region"), "full_data")
      }
      if (jsonObject.has("city")) {
      this.city = GeoLocationCity(jsonObject.getJSONObject("city"), "full_data")
      }
      if (jsonObject.has("site")) {
      this.site = GeoLocationSite(jsonObject.getJSONObject("site"), "full_data")
      }
      if (jsonObject.has("location")) {
      this.location = GeoLocationLocation(jsonObject.getJSONObject("location"), "full_data")
      }
      if (jsonObject.has("room")) {
      this.room = GeoLocationRoom(jsonObject.getJSONObject("room"), "full_data")
      }
						
		}
    else {
      super.initialize(null, "GeoLocation")

      // The short form reads only the title from "ti", and getString throws JSONException when
      // that key is absent. The nested parts stay null and structure stays empty.
      this.name = jsonObject.getString("ti")
    }
	}

	// analyze and structure data
	fun getMapPositions() : ArrayList<Double> {
		val data = ArrayList<Double>()
        val subSections = this.structure.split(",")
        val strucSS = subSections[0]
	if(strucSS.uppercase() == "C"){
          if (!this.city!!.latitude.isNullOrEmpty() && this.city!!.latitude != "null") {
            data.add(this.city!!.latitude!!.toDouble())
          }
          if (!this.city!!.longitude.isNullOrEmpty() && this.city!!.longitude != "null") {
	    data.add(this.city!!.longitude!!.toDouble())
          }
          if (!this.city!!.zoom.isNullOrEmpty() && this.city!!.zoom != "null") {
	    data.add(this.city!!.zoom!!.toDouble())
	  }
     	}
	if (strucSS.uppercase() == "L"){
          if (!this.location!!.latitude.isNullOrEmpty() && this.location!!.latitude != "null") {
	    data.add(this.location!!.latitude!!.toDouble())
          }
          if (!this.location!!.longitude.isNullOrEmpty() && this.location!!.longitude != "null") {
	    data.add(this.location!!.longitude!!.toDouble())
	  }
          if (!this.location!!.zoom.isNullOrEmpty() && this.location!!.zoom != "null") {
	    data.add(this.location!!.zoom!!.toDouble())
	  }
     	}
	if (strucSS.uppercase() == "S"){
	  if (!this.site!!.latitude.isNullOrEmpty() && this.site!!.latitude != "null") {
	    data.add(this.site!!.latitude!!.toDouble())
	  }
          if (!this.site!!.longitude.isNullOrEmpty() && this.site!!.longitude != "null") {
	    data.add(this.site!!.longitude!!.toDouble())
	  }
	  if (!this.site!!.zoom.isNullOrEmpty() && this.site!!.zoom != "null") {
	    data.add(this.site!!.zoom!!.toDouble())
	  }
      	}
	return data
    }

    /**
     * The first element is the name of the part picked by the first structure code (C, L, R or S).
     * The subtitle string is always appended last, so an unmatched code leaves a one-element list.
     */
    fun getMapTitleAndSubTitle() : ArrayList<String> {
	val data = ArrayList<String>()
	val subSections = this.structure.split(",")
	val strucSS = subSections[0]
	if(strucSS.uppercase() == "C"){
	  data.add(this.city!!.name!!)
	}
	if (strucSS.uppercase() == "L"){
	  data.add(this.location!!.name!!)
	}
	if (strucSS.uppercase() == "R") {
	  data.add(this.room!!.name!!)
	}
	if (strucSS.uppercase() == "S") {
	  data.add(this.site!!.name!!)
	}
	val subTitle = this.subtitle
	val subSections2 = subTitle.split(",")
	val data2 = ArrayList<String>()
	// Codes C, ST and CO add the city, state or country name in subtitle order, skipping absent
	// parts. For example, subtitle "C,CO" with city "A" and country "B" yields "A, B".
	for (section in subSections2){
            if(section.uppercase() == "C"){
              this.city?.name?.let { data2.add(it) }
            }
            if (section.uppercase() == "ST"){
              this.state?.name?.let { data2.add(it) }
            }
            if (section.uppercase() == "CO") {
              this.country?.name?.let { data2.add(it) }
            }
        }
	// Names equal to the text "null" are dropped before joining.
	data.add(data2.filter{ it != "null" }.joinToString(separator = ", "))
	return data
    }

    fun getUrlStreetMap() : String {
	val subSections = this.structure.split(",")
        val strucSS = subSections[0]

	// The whole structure "S,L" is tested first so that it uses the location's panorama; otherwise
	// its first code S would select the site.
	if (this.structure.uppercase() == "S,L") {
	  if(this.location?.gs_latitude != "" && this.location?.gs_latitude != "null") {
		// The panorama URL carries the latitude,longitude viewpoint plus pitch, heading and fov
		// from the chosen part.
		return "https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=" + this.location!!.gs_latitude + ","+ this.location!!.gs_longitude + "&pitch=" + this.location!!.gs_pitch + "&heading=" + this.location!!.gs_heading + "&fov=" + this.location!!.gs_fov 

	  }
	}
	if(strucSS.uppercase() == "C"){
          if(this.city?.gs_latitude != "" && this.city?.gs_latitude != "null"){
		return "https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=" + this.city!!.gs_latitude + ","+ this.city!!.gs_longitude + "&pitch=" + this.city!!.gs_pitch + "&heading=" + this.city!!.gs_heading + "&fov=" + this.city!!.gs_fov

	  }
        }
	if (strucSS.uppercase() == "L"){
          if(this.location?.gs_latitude != "" && this.location?.gs_latitude != "null"){
		return "https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=" + this.location!!.gs_latitude + "," + this.location!!.gs_longitude + "&pitch=" + this.location!!.gs_pitch + "&heading=" + this.location!!.gs_heading + "&fov=" + this.location!!.gs_fov

	  }
        }
	if (strucSS.uppercase() == "S") {
          if (this.site?.gs_latitude != "" && this.site?.gs_latitude != "null") {
		return "https://www.google.com/maps/@?api=1&map_action=pano&viewpoint=" + this.site!!.gs_latitude + ","+ this.site!!.gs_longitude + "&pitch=" + this.site!!.gs_pitch + "&heading=" + this.site!!.gs_heading + "&fov=" + this.site!!.gs_fov

	  }
        }
	// Returned when no code matches or the chosen part has no usable panorama latitude.
	return ""
    }

    fun getContent(removeFirstTitle : Boolean) : String {
		var html = ""
		val subSections = this.structure.split(",")
		var showSubtitle = true
		// A local copy lets the flag be cleared after the first code, so only the first heading is
		// dropped.
		var removeFirstTitle = removeFirstTitle

		// For each structure code in order, an h2 heading with the part's name is added, then a
		// paragraph with its description.
		for(section in subSections){
			var strucSS = section

			if (removeFirstTitle) {
				removeFirstTitle = false
			} else {
				if (strucSS.uppercase() == "C"){
					html += "<h2>" + this.city?.name + "</h2>"
           		}
           		if (strucSS.uppercase() == "L"){
					html += "<h2>" + this.location?.name + "</h2>"
           		}
           		if (strucSS.uppercase() == "R") {
					
					 html += "<h2>" + this.room?.name + "</h2>"
           		}
           		if (strucSS.uppercase() == "S"){
					 html += "<h2>" + this.site?.name + "</h2>"

           		}

				if (showSubtitle) {
					val subTitle = this.subtitle
					val subSections = subTitle.split(",")

					var data2 = ArrayList<String>()
					for (section in subSections){
                        if(section.uppercase() == "C"){
                            this.city?.name?.let { data2.add(it) }
                        }
                        if (section.uppercase() == "ST"){
                            this.state?.name?.let { data2.add(it) }
                        }
			if (section.uppercase() == "CO"){
                            this.country?.name?.let { data2.add(it) }
                        }
                    }
					
					showSubtitle = false
				}
			}
		
			// The description is added for every code, including the first one whose heading was
			// removed. For example, "S,L" with removeFirstTitle true gives
			// "<p>site</p><h2>location name</h2><p>location</p>".
			if (strucSS.uppercase() == "C"){
				html += "<p>" + this.city?.description + "</p>"
           	}
           	if (strucSS.uppercase() == "L"){
				html += "<p>" + this.location?.description + "</p>"
           	}
           	if (strucSS.uppercase() == "R") {
				html += "<p>" + this.room?.description + "</p>"
           	}
           	if (strucSS.uppercase() == "S"){
				html += "<p>" + this.site?.description + "</p>"
           	}
		}

	return html
    }

 	private fun listOfRefString(pRef: JSONArray): ArrayList<String> {
    val result: ArrayList<String> = ArrayList()
		// Copies each entry as a string, keeping the array order.
		for (i in 0 until pRef.length()) {
    	result.add(pRef.getString(i))
    }
    return result
  }

    // Property and accessor forms used by callers beside the functions and fields above.
    val mapPositions: ArrayList<Double>
        /**
         * Each property getter calls its function again, so every read recomputes the result.
         * JvmName renames the getter so it does not clash on the JVM with the getMapPositions
         * function of the same signature.
         */
        @JvmName("mapPositionsProperty") get() = getMapPositions()
    val mapTitleAndSubTitle: ArrayList<String>
        @JvmName("mapTitleAndSubTitleProperty") get() = getMapTitleAndSubTitle()
    val urlStreetMap: String
        @JvmName("urlStreetMapProperty") get() = getUrlStreetMap()

    /**
     * The generated getter of the images property would clash with this function on the JVM, so
     * this function is exposed as imagesValue. It returns the same list the property holds.
     */
    @JvmName("imagesValue") fun getImages(): ArrayList<String> = images
}
