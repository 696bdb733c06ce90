/*
 * Adapts reading-plan sections for the inner list of a nested expandable list, where each group
 * row is a header and only a header whose id is 0 has children. Those children are always
 * thirdLevel[parentPosition], whatever the group position. Each row shows a check or an empty
 * circle from the section's completed flag. Tapping that icon calls onSelectClick with the toggled
 * state and the affected sections, then callbackUpdateParent, then notifyDataSetChanged so the
 * rows redraw. Every row is inflated anew, and the recycled view argument is not used.
 */
package com.melvarix.scriptureplus.adapter.reading_plan.expandable_list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.reading_plan.SectionContents

/**
 * onSelectClick receives the new completed state and every section it applies to. onItemClick
 * receives the section whose title was tapped. callbackUpdateParent lets the outer level refresh
 * after a toggle.
 */
class SecondLevel(
    private val context: Context,
    private var headers: ArrayList<SectionContents>,
    private var thirdLevel: ArrayList<ArrayList<SectionContents>>,
    private val parentPosition: Int,
    var onSelectClick: (isSelected: Boolean, data: List<SectionContents>) -> Unit,
    var onItemClick: (contents: SectionContents) -> Unit,
    var callbackUpdateParent: () -> Unit,
) : BaseExpandableListAdapter() {

    override fun getGroup(groupPosition: Int): SectionContents {
        return headers[groupPosition]
    }

    override fun getGroupCount(): Int {
        return headers.size
    }

    /**
     * Builds a header row. The arrow stays hidden unless the header's id is 0, though its chevron
     * is still chosen from isExpanded.
     */
    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, view: View?,
        parent: ViewGroup): View {
        val layoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val secondLevelLayout = layoutInflater.inflate(R.layout.template_expandable_list_second_level, null)

        val titleView = secondLevelLayout.findViewById<TextView>(R.id.rowSecondText)
        val selectImage = secondLevelLayout.findViewById<ImageView>(R.id.imageSelectSecond)
        val imageArrow = secondLevelLayout.findViewById<ImageView>(R.id.ivGroupIndicator)
        val rowSecondLayout = secondLevelLayout.findViewById<ConstraintLayout>(R.id.rowSecondLayout)

        imageArrow.visibility = View.GONE

        if (isExpanded) {
            imageArrow.setImageResource(R.drawable.ic_chevron_up_white_32dp)
        } else {
            imageArrow.setImageResource(R.drawable.ic_chevron_down_white_32dp)
        }

        // The header's own flag sets the icon first; for an id-0 header the loop below can only
        // turn it into a check, never clear it.
        if (getGroup(groupPosition).completed) {
            selectImage.background = Application.instance.resources.getDrawable(AppRun.resolveResourceCustom("ReadingPlansCheck"))
        }
        else {
            selectImage.background = Application.instance.resources.getDrawable(R.drawable.circle_bordered_default)
        }

        // A header with id 0 groups the whole third level and is complete only when every child is
        if (headers[groupPosition].id == 0) {
            // Starts true, so an empty child list counts as complete. Example: three children with
            // two completed give false, and a tap then sends true with all three.
            var completed = true

            for (section in thirdLevel[parentPosition]) {
                if (!section.completed) {
                    completed = false
                }
            }

            if (completed) {
                selectImage.background = Application.instance.resources.getDrawable(AppRun.resolveResourceCustom("ReadingPlansCheck"))
            }

            imageArrow.visibility = View.VISIBLE
            rowSecondLayout.setBackgroundColor(AppRun.resolveResourceCustom("reading_plans_accordion"))

            // completed is captured when the row is built; notifyDataSetChanged rebuilds the row,
            // so the next tap sees the updated value.
            selectImage.setOnClickListener {
                onSelectClick(!completed, thirdLevel[parentPosition])
                callbackUpdateParent()
                notifyDataSetChanged()
            }
        }
        else {
            // Ordinary headers have no children. A tap on their title passes the section to
            // onItemClick, while the id-0 header's title gets no listener.
            rowSecondLayout.setBackgroundColor(AppRun.resolveResourceCustom("ColorViewBackground"))

            selectImage.setOnClickListener {
                onSelectClick(!getGroup(groupPosition).completed, arrayListOf(getGroup(groupPosition)))
                callbackUpdateParent()
                notifyDataSetChanged()
            }

            titleView.setOnClickListener {
                onItemClick(getGroup(groupPosition))
            }
        }

        titleView.text = getGroup(groupPosition).getTitle(true)

        return secondLevelLayout
    }

    /**
     * Ignores groupPosition, because getChildrenCount is non-zero only for the id-0 header.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): SectionContents {
        return thirdLevel[parentPosition][childPosition]
    }

    /**
     * Ids are plain positions, which hasStableIds reports as stable.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean,
        view: View?, parent: ViewGroup): View {
        val layoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val thirdLevelView = layoutInflater.inflate(R.layout.template_expandable_list_third_level,
            null)
        // This is the shared child list for this outer row. The listeners below index it at click
        // time.
        val sections = thirdLevel[parentPosition]

        val titleView = thirdLevelView.findViewById<TextView>(R.id.rowThirdText)
        val selectImage = thirdLevelView.findViewById<ImageView>(R.id.imageSelectThird)
        val rowThirdLayout = thirdLevelView.findViewById<ConstraintLayout>(R.id.rowThirdLayout)

        rowThirdLayout.setBackgroundColor(AppRun.resolveResourceCustom("ColorViewBackground"))

        if (sections[childPosition].completed) {
            selectImage.background = Application.instance.resources.getDrawable(AppRun.resolveResourceCustom("ReadingPlansCheck"))
        }
        else {
            selectImage.background = Application.instance.resources.getDrawable(R.drawable.circle_bordered_default)
        }

        // Toggles only this child; the parent callback and the redraw let the id-0 header
        // recompute its check from all of its children.
        selectImage.setOnClickListener {
            onSelectClick(!sections[childPosition].completed, arrayListOf(sections[childPosition]))
            callbackUpdateParent()
            notifyDataSetChanged()
        }

        titleView.text = sections[childPosition].getTitle(true)

        titleView.setOnClickListener {
            onItemClick(sections[childPosition])
        }

        return thirdLevelView
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        // Example: headers with ids 0 and 7, and four sections under parentPosition, give 4
        // children for the first group and 0 for the second.
        return if (headers[groupPosition].id == 0) thirdLevel[parentPosition].size else 0
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

}
