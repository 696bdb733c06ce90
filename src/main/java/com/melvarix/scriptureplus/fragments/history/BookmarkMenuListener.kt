/*
 * Forwards delete and update clicks from a bookmark list item's menu to the matching marker
 * callbacks on Bookmarks, passing the clicked Bookmark unchanged.
 */
package com.melvarix.scriptureplus.fragments.history

import com.melvarix.scriptureplus.adapter.list.ListArrayBookmark
import com.melvarix.scriptureplus.models.Bookmark

class BookmarkMenuListener(private val bookmarks: Bookmarks) :
    ListArrayBookmark.OnMenuItemClick {
    override fun onDelete(bookmark: Bookmark) {
        bookmarks.callbackDeleteMarker(bookmark)
    }

    override fun onUpdate(bookmark: Bookmark) {
        bookmarks.callbackUpdateMarker(bookmark)
    }
}
