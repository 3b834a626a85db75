/*
 * Starts the app from its splash screen against a local mock server and checks which screen comes
 * next. That is language on a first start, and the guide once the language step is marked done,
 * even when the server fails.
 */
package com.ixdemex.clicker

import adapi.ApiConfig
import com.ixdemex.clicker.activity.SplashActivity
import com.ixdemex.clicker.activity.guide.GuideActivity
import com.ixdemex.clicker.language.LanguageActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

class StartTest : AppTest() {
    /** Starts the app from its launcher screen, with [response] from the ad-id server, until its ad step ends. */
    private fun launch(response: MockResponse): SplashActivity {
        val server = MockWebServer()
        server.enqueue(response)
        // Points the app's requests at the mock server, without the trailing slash of its URL.
        System.setProperty("api.baseUrl", server.url("").toString().trimEnd('/'))
        val splash = start(SplashActivity::class.java)
        // takeRequest returns null after five seconds with no request, and the !! then fails the
        // test.
        assertEquals("/api/getidv2/autotap+com.ixdemex.automatictap.autotap.clicker", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        // Waits until the splash screen has started its next screen.
        idleUntil { shadowOf(splash).peekNextStartedActivity() != null }
        server.shutdown()
        return splash
    }

    @Test
    fun firstStartKeepsTheAdIdsAndOpensLanguage() {
        next(launch(MockResponse().setBody("""{"native":"id-1"}""")), LanguageActivity::class.java)
        // The parsed response is kept in ApiConfig as a map of ad ids.
        assertEquals(mapOf("native" to "id-1"), ApiConfig.getInstance().adIds)
    }

    @Test
    fun serverErrorStillMovesOnToGuide() {
        // Marks the language step done, so the splash screen goes on to the guide.
        app.getSharedPreferences("MY_PRE", 0).edit().putBoolean("openLanguage", true).commit()
        next(launch(MockResponse().setResponseCode(500)), GuideActivity::class.java)
    }
}
