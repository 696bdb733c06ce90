/*
 * Adapts a list of reading-plan sections to a three-level expandable list. Each top-level row
 * shows the section title, a completion check and an expand chevron. Its single child is a nested
 * SecondLevelExpandableListView whose SecondLevel adapter gets this section's secondLevel entries
 * and the whole thirdLevel list. Taps on the check and on passages go to the constructor
 * callbacks. parentHeaders, secondLevel and thirdLevel are all read by the same group position, so
 * they must stay aligned.
 */
package com.melvarix.scriptureplus.adapter.reading_plan.expandable_list

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView

import com.melvarix.scriptureplus.R
import com.melvarix.scriptureplus.application.Application
import com.melvarix.scriptureplus.commons.AppRun
import com.melvarix.scriptureplus.models.reading_plan.Section
import com.melvarix.scriptureplus.models.reading_plan.SectionContents

class ThreeLevelList(
        private val context: Context,
        private var parentHeaders: ArrayList<Section>,
        private var secondLevel: ArrayList<ArrayList<SectionContents>>,
        private var thirdLevel: ArrayList<ArrayList<SectionContents>>,
        var onSelectClick: (selected: Boolean, list: List<SectionContents>) -> Unit,
        var onItemClick: (passage: SectionContents) -> Unit,
        var onGroupExpanded: (group: Section) -> Unit
): BaseExpandableListAdapter() {

    /**
     * The child is its own position; the real child content is built in getChildView.
     */
    override fun getChild(groupPosition: Int, childPosition: Int): Any = childPosition

    override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

    /**
     * Every section has exactly one child, the nested list that holds the next two levels.
     */
    override fun getChildrenCount(groupPosition: Int): Int = 1

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        // A fresh nested list is built on each call; convertView is not reused.
        val rv = SecondLevelExpandableListView(context)
        val secondLevelArray = secondLevel[groupPosition]
        // The trailing lambda lets the nested adapter refresh this outer adapter after a change.
        rv.setAdapter(SecondLevel(context, secondLevelArray, thirdLevel, groupPosition, onSelectClick, onItemClick) { notifyDataSetChanged() })
        rv.setDivider(null)
        rv.dividerHeight = 0
        rv.setGroupIndicator(null)
        return rv
    }

    override fun getGroup(groupPosition: Int): Any = groupPosition

    override fun getGroupCount(): Int = parentHeaders.size

    override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup
    ): View {
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val group = layoutInflater.inflate(R.layout.template_expandable_list_first_level, null)

        val tvTitle = group.findViewById<TextView>(R.id.rowParentText)
        val ivCheckSelect = group.findViewById<ImageView>(R.id.imageSelectParent)
        val ivGroupIndicator = group.findViewById<ImageView>(R.id.ivGroupIndicator)

        // A section with id 0 tracks completion with isExploreMoreSectionComplete and reports only
        // its second-level entries. Any other id uses isSectionComplete.
        if (parentHeaders[groupPosition].getId() != 0) {
            if (parentHeaders[groupPosition].isSectionComplete) {
                ivCheckSelect.background = Application.instance.resources.getDrawable(AppRun.resolveResourceCustom("ReadingPlansCheck"))
            } else {
                ivCheckSelect.background = Application.instance.resources.getDrawable(R.drawable.circle_bordered_default)
            }

            ivCheckSelect.setOnClickListener {
                // Joins this group's second-level and third-level lists and keeps only entries
                // with a positive id. The negated flag makes the tap a toggle: for a complete
                // section, onSelectClick(false, …) is called.
                val readingPassages = (secondLevel[groupPosition] + thirdLevel[groupPosition])
                onSelectClick(!parentHeaders[groupPosition].isSectionComplete, readingPassages.filter { e -> e.getId() > 0 })
                // The section's flag is not changed here, so the check icon only changes if the
                // callback updates the Section before the redraw.
                notifyDataSetChanged()
            }
        } else {
            if (parentHeaders[groupPosition].isExploreMoreSectionComplete)
                ivCheckSelect.background = Application.instance.resources.getDrawable(AppRun.resolveResourceCustom("ReadingPlansCheck"))
            else ivCheckSelect.background = Application.instance.resources.getDrawable(R.drawable.circle_bordered_default)
            ivCheckSelect.setOnClickListener {
                onSelectClick(!parentHeaders[groupPosition].isExploreMoreSectionComplete, secondLevel[groupPosition])
                notifyDataSetChanged()
            }
        }

        tvTitle.text = parentHeaders[groupPosition].getTitle()

        if (isExpanded) {
            ivGroupIndicator.setImageResource(R.drawable.ic_chevron_up_white_32dp)
        }
        else {
            ivGroupIndicator.setImageResource(R.drawable.ic_chevron_down_white_32dp)
        }

        return group
    }

    /**
     * Ids are the positions themselves, so they stay stable only while the lists are not
     * reordered.
     */
    override fun hasStableIds(): Boolean = true

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

    /**
     * The call with a Section argument resolves to the onGroupExpanded callback property, not to
     * this Int override. The caller receives the expanded Section.
     */
    override fun onGroupExpanded(groupPosition: Int) {
        super.onGroupCollapsed(groupPosition)
        onGroupExpanded(parentHeaders[groupPosition])
    }
}
