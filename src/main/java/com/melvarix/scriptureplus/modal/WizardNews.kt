/*
 * Presents a series of news pages in a centred popup with a pager, page indicator, skip and next
 * buttons, and blurs the activity's root_main layout behind it while shown. The constructor builds
 * the popup but does not show it; show must be called afterwards. endWizard, reached through skip,
 * next on the last page or destroy, dismisses the popup, records the pages through
 * AppStatusService.addNews and removes the blur. The context must be an AppCompatActivity, since
 * the cast in the activity field would otherwise throw during construction.
 */
package com.melvarix.scriptureplus.modal

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.adapter.WizardViewPager
import com.melvarix.scriptureplus.models.NewsWizzard
import com.melvarix.scriptureplus.service.AppStatusService
import jp.wasabeef.blurry.Blurry
import me.relex.circleindicator.CircleIndicator

class WizardNews(val ctx: Context, val newsWizard:ArrayList<NewsWizzard>) {
    var mPopupWindow: PopupWindow? = null
    var activity:AppCompatActivity? = ctx as AppCompatActivity

    init{
        val size = Point()
        activity?.windowManager?.defaultDisplay?.getSize(size)

        // Height is converted from pixels to dp: 1000 px at density 2.5 gives 400, which is under
        // 450 and selects the landscape layouts.
        var displayH = size.y / activity?.resources?.displayMetrics?.density!!

        var layoutPage = R.layout.template_wizard_page
        var layoutRoot = R.layout.template_wizard
        if(displayH < 450) {
            layoutPage = R.layout.template_wizard_page_landscape
            layoutRoot = R.layout.template_wizard_landscape
        }
        val inflater = ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val contentView = inflater.inflate(layoutRoot, null)
        // create the popup window
        val width = ViewGroup.LayoutParams.WRAP_CONTENT
        val height = ViewGroup.LayoutParams.WRAP_CONTENT
        mPopupWindow = PopupWindow(contentView, width, height)
        mPopupWindow?.elevation = 20f

        var myPager = contentView.findViewById<ViewPager>(R.id.pager_wizzard)
        myPager.adapter = WizardViewPager(ctx, newsWizard, layoutPage)
        var indicator = contentView.findViewById<CircleIndicator>(R.id.indicator)
        indicator.setViewPager(myPager)
        // With a single page there is nothing to advance to, so the indicator and next button are
        // hidden but keep their space.
        if(newsWizard.count() == 1){
            indicator.visibility = View.INVISIBLE
            contentView.findViewById<ImageView>(R.id.btn_next).visibility = View.INVISIBLE
        }

        contentView.findViewById<TextView>(R.id.btn_skip).setOnClickListener{
            endWizard()
        }
        contentView.findViewById<ImageView>(R.id.btn_next).setOnClickListener{
            nextPage(myPager)
        }

    }

    private fun nextPage(pager:ViewPager){
        // On the last page, next finishes the wizard instead of advancing.
        if(pager.currentItem == newsWizard.count() - 1){
            endWizard()
        }else{
            pager.currentItem = pager.currentItem + 1
        }
    }
    private fun endWizard(){
        mPopupWindow?.dismiss()
        AppStatusService.addNews(newsWizard)
        Blurry.delete(activity?.findViewById<LinearLayout>(R.id.root_main))
    }
    fun destroy(){
        // Acts only when the popup exists; this still records the pages through addNews, and any
        // exception is ignored.
        if(mPopupWindow != null){
            try {
                endWizard()
            }catch (_:Exception){}
        }
    }
    fun show(){
        try {
            mPopupWindow?.showAtLocation(
                activity?.findViewById<LinearLayout>(R.id.root_main),
                Gravity.CENTER,
                0,
                0
            )
        }catch (_:Exception){
            // If showing fails, return early so no blur is applied without a popup over it.
            return
        }
        try {
            Blurry.with(ctx)
                .radius(25)
                .sampling(2)
                .color(Color.argb(66, 0, 0, 0))
                .onto(activity?.findViewById<LinearLayout>(R.id.root_main))
        }catch (_:Exception){}
    }
}
