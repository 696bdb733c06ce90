package com.melvarix.scriptureplus

import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppTest() {

    @Test
    fun startSyncsAndShowsHome() {
        val home = startApp()
        assertTrue(home is HomeActivity)
        waitUntil { texts(home).size > 5 }
        println(texts(home))
    }
}
