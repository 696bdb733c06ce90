package com.melvarix.scriptureplus.commons

import org.jsoup.Jsoup
import org.jsoup.nodes.Document

fun String.removeHtmlTags(conserveBreak: Boolean = false): String {
    val s: String
    if (this.isEmpty()) {
        return this
    } else {
        val doc = Jsoup.parse(this)
        if (conserveBreak) {
            val settings = Document.OutputSettings()
            settings.prettyPrint(false)
            doc.outputSettings(settings)
            // doc.text() collapses whitespace, so a literal backslash-n marker goes in before each
            // br and p and becomes a real newline afterwards; any backslash-n already in the text
            // also turns into a newline.
            doc.select("br").before("\\n")
            doc.select("p").before("\\n")
            s = doc.text()
            return s.replace("\\n", "\n").trim()
        } else {
            return doc.text().trim()
        }
    }
}
