/*
 * Builds one ViewPager page per AbstractContent item. instantiateItem inflates the shared insight
 * template and hides its author, source, reference and action views. It scales text through AppRun
 * and prepares the description WebView. It then passes the root view, the item and onClose to a
 * per-type page class that is picked from the item's runtime class name. The inflated root view
 * serves as the page key, so destroyItem removes it and isViewFromObject matches it by identity.
 */
package com.melvarix.scriptureplus.adapter.gallery

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.gallery.insight.CommentaryViewPager
import com.melvarix.scriptureplus.adapter.gallery.insight.EvidenceViewPager
import com.melvarix.scriptureplus.adapter.gallery.insight.KnoWhyViewPager
import com.melvarix.scriptureplus.adapter.gallery.insight.PGPinsightPostViewPager
import com.melvarix.scriptureplus.adapter.gallery.insight.QAViewPager
import com.melvarix.scriptureplus.adapter.gallery.insight.QuoteViewPager
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.notes.AbstractContent
import com.melvarix.scriptureplus.models.notes.Commentary
import com.melvarix.scriptureplus.models.notes.Evidence
import com.melvarix.scriptureplus.models.notes.KnoWhy
import com.melvarix.scriptureplus.models.notes.PGPinsightPost
import com.melvarix.scriptureplus.models.notes.QA
import com.melvarix.scriptureplus.models.notes.Quote

import java.util.ArrayList

/**
 * Page order follows listDate, read by index. The same onClose callback is handed to every
 * per-type page class.
 */
class InsightViewPager(
	var context: Context,
	var listDate: ArrayList<AbstractContent>,
	val onClose: () -> Unit
):
	PagerAdapter()
{

	override fun getCount(): Int
	{
		// An empty list produces no pages.
		return listDate.size
	}
	override fun destroyItem(container: ViewGroup, position: Int, `object`: Any)
	{
		// The object is always the root view that instantiateItem returned, so this cast holds.
		container.removeView(`object` as View)
	}
	override fun instantiateItem(container: ViewGroup, position: Int): Any
	{
		try {
			// WebView.setDataDirectorySuffix exists only from API 28. It must run before any
			// WebView exists in the process, which is why it comes before the template, which
			// contains a WebView, is inflated. On later pages WebView is already initialised, so
			// the call throws IllegalStateException and the catch absorbs it.
			if (Build.VERSION.SDK_INT >= 28) {
				val processName = AppRun.getProcessName(context)
				if (processName != null) {
					// Secondary processes need their own WebView data directory
					if ("com.melvarix.scriptureplus" != processName) {
						WebView.setDataDirectorySuffix(processName);
					}
				}
			}
		}catch (ex:Exception){            }

		val rootView: ViewGroup = LayoutInflater.from(context).inflate(
			R.layout.template_gallery_insight, container, false
		) as ViewGroup

		// These views start hidden. The per-type class receives the view in this state.
		rootView.findViewById<TextView>(R.id.ins_author).visibility = View.GONE
		rootView.findViewById<TextView>(R.id.ins_source).visibility = View.GONE
		rootView.findViewById<TextView>(R.id.ins_reference).visibility = View.GONE
		rootView.findViewById<LinearLayout>(R.id.ins_actions_buttons).visibility = View.GONE

		// Base sizes go through AppRun.calculateFontSize and are applied in SP, so each value is a
		// scaled font size rather than a fixed one.
		rootView.findViewById<TextView>(R.id.ins_title).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(24f).toFloat())
		rootView.findViewById<TextView>(R.id.ins_author).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(16f).toFloat())
		// The interline value is treated as dp and converted to pixels as extra spacing, with a
		// multiplier of 1. For example, a value of 8 on a density-2.0 screen adds 16 px per line.
		rootView.findViewById<TextView>(R.id.ins_author).setLineSpacing(
			TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				AppRun.calculateInterlineSize(8f),
				Application.instance!!.resources.displayMetrics
			), 1f
		)
		// Colour 0 is fully transparent ARGB, so the page background shows through the WebView.
		rootView.findViewById<WebView>(R.id.wv_ins_desc).setBackgroundColor(0)
		rootView.findViewById<WebView>(R.id.wv_ins_desc).settings.javaScriptEnabled = true
		// Below API 23 this handler neither grants nor denies the request. Only the
		// protected-media resource is kept. For example, a request for protected media plus video
		// capture grants just protected media, and a request for capture alone is denied.
		rootView.findViewById<WebView>(R.id.wv_ins_desc).webChromeClient = object : WebChromeClient() {
			// Grant protected media playback requested by embedded content; deny device capture
			override fun onPermissionRequest(request: PermissionRequest) {
				if (Build.VERSION.SDK_INT >= 23) {
					val allowed = request.getResources()
						.filter { it == PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID }
						.toTypedArray()
					if (allowed.isNotEmpty()) {
						request.grant(allowed)
					} else {
						request.deny()
					}
				}
			}
		}

		rootView.findViewById<TextView>(R.id.ins_source).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(16f).toFloat())
		rootView.findViewById<TextView>(R.id.ins_reference).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppRun.calculateFontSize(16f).toFloat())

		// Dispatch uses substring checks on the fully qualified class name, package path included.
		// The first match wins, so the order of checks decides ties. An item that matches none
		// keeps only the common setup above.
		if (listDate[position].javaClass.name.contains("Commentary")) {
			CommentaryViewPager(context, (listDate[position] as Commentary), rootView,onClose)
		}else if (listDate[position].javaClass.name.contains("Quote")) {
			QuoteViewPager(context,(listDate[position] as Quote ),rootView,onClose)
		}else if (listDate[position].javaClass.name.contains("PGPinsightPost")) {
			PGPinsightPostViewPager(context, (listDate[position] as PGPinsightPost),rootView,onClose)
		}else if (listDate[position].javaClass.name.contains("KnoWhy")) {
			KnoWhyViewPager(context, (listDate[position] as KnoWhy),rootView,onClose)
		}else if (listDate[position].javaClass.name.contains("Evidence")) {
			EvidenceViewPager(context, (listDate[position] as Evidence),rootView,onClose)
		}else if (listDate[position].javaClass.name.contains("QA")) {
			QAViewPager(context, (listDate[position] as QA),rootView,onClose)
		}
		// The page must be attached to the container here, because ViewPager expects
		// instantiateItem to do so itself.
		container.addView(rootView)

		return rootView
	}
	override fun isViewFromObject(view: View, `object`: Any): Boolean
	{
		// Identity comparison works because the key object is the view itself.
		return view === `object`
	}
}
