package com.ixdemex.clicker

import android.os.Looper
import com.ixdemex.clicker.activity.SplashActivity
import com.ixdemex.clicker.activity.guide.GuideActivity
import com.ixdemex.clicker.language.LanguageActivity
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The app's start from the launcher, with a mock ad-id server. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        System.setProperty("api.baseUrl", server.url("").toString().trimEnd('/'))
    }

    @After
    fun tearDown() = server.shutdown()

    private fun start(): Class<*> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/getidv2/autotap+com.ixdemex.automatictap.autotap.clicker", request.path)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return Class.forName(shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun firstStartAsksForIdsAndOpensLanguage() {
        server.enqueue(MockResponse().setBody("""{"native":"id-1"}"""))
        assertEquals(LanguageActivity::class.java, start())
    }

    @Test
    fun serverErrorStillMovesOnToGuide() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MY_PRE", 0).edit().putBoolean("openLanguage", true).commit()
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(GuideActivity::class.java, start())
    }
}
