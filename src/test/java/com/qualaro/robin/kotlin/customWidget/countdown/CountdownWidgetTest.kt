/*
 * Robolectric tests of CountdownWidget built from DynamicObject items. Each test fills
 * translations, a title JSON and an add-on config JSON, adds the widget to an activity's layout,
 * then moves the main looper forward in simulated time. The checks cover labels, header styling,
 * banner padding and sizing, the overlay web view, ticking digits and their visibility, click
 * callbacks, and errors. Bad input is expected to be written to the crashLogger log rather than
 * thrown. Translations are static, so every test starts by clearing them.
 */
package com.qualaro.robin.kotlin.customWidget.countdown

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.animation.AlphaAnimation
import android.view.animation.TranslateAnimation
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import app.data.model.DynamicObject
import co.tapcart.app.store.R
import com.qualaro.utils.Translation
import com.qualaro.widget.other.AspectRatioImageView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class CountdownWidgetTest {

    /**
     * One activity per test instance; each widget() call replaces its content view, so only the
     * latest widget stays attached.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Work the widget posts to the main thread runs only when a test moves this looper's clock.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Default title: fontSize is a string and textColor a hex colour; some tests pass their own
     * title.
     */
    private val title = """{"name": "Sale ends in", "fontSize": "18", "fontType": "bold", "textColor": "#FF0000"}"""

    @Before
    fun clearTranslations() {
        // Translation keeps one static map, so keys loaded by an earlier test would otherwise leak
        // into this one.
        Translation.loadTranslations(JSONObject())
    }

    /**
     * Written with a +05:30 offset, so the widget must honour the offset when parsing; for
     * example, 90 gives a time 90 seconds ahead.
     */
    private fun endTime(secondsFromNow: Long) =
        OffsetDateTime.now(ZoneOffset.ofHoursMinutes(5, 30)).plusSeconds(secondsFromNow).toString()

    /**
     * Only the add-on config must be given; the title and the image address have defaults.
     */
    private fun item(addOnConfig: String, titleJson: String = title, imageUrl: String = "file:///banner.png") =
        DynamicObject().apply {
            this.imageUrl = imageUrl
            // Makes the banner's height half its width, as the 1000-to-500 measure check expects.
            aspectRatio = 0.5
            widget.title = JSONObject(titleJson)
            widget.addOnConfig = JSONObject(addOnConfig)
        }

    // Created and added to a layout as the README's example does.
    private fun widget(vararg items: DynamicObject) = CountdownWidget(activity, items.toList()).also {
        activity.setContentView(LinearLayout(activity).apply { addView(it) })
    }

    /**
     * Moves the simulated clock by whole seconds and runs any task that falls due, such as the
     * widget's next tick.
     */
    private fun tick(seconds: Long = 1) = looper.idleFor(Duration.ofSeconds(seconds))

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.visibility(id: Int) = findViewById<View>(id).visibility

    // Under Robolectric a bold typeface keeps the style but reports no weight, so isBold is false.
    private val TextView.bold get() = typeface?.style == Typeface.BOLD

    /**
     * Log entries written under the crashLogger tag; tests inspect the exception each one carries.
     */
    private fun crashLogs() = ShadowLog.getLogsForTag("crashLogger")

    @Test
    fun unitLabelsShowTranslationElseStringResource() {
        Translation.loadTranslations(JSONObject("""{"countdown_days": "Tage", "countdown_hours": "Std"}"""))
        val widget = widget(item("{}"))

        // Days and hours come from the loaded keys; minutes and seconds have no key, so they fall
        // back to the resource text.
        assertEquals("Tage", widget.text(R.id.days_label))
        assertEquals("Std", widget.text(R.id.hrs_label))
        assertEquals("Min", widget.text(R.id.min_label))
        assertEquals("Sec", widget.text(R.id.sec_label))
    }

    @Test
    fun headerShowsTranslatedNameWithSizeColourAndBold() {
        Translation.loadTranslations(JSONObject("""{"sale_title": "Soldes"}"""))
        val header = widget(item("{}", """{"name": "Sale", "translate_key": "sale_title", "fontSize": "18",
            "fontType": "bold", "textColor": "#FF0000"}""")).findViewById<TextView>(R.id.header_label)

        assertEquals("Soldes", header.text.toString())
        // The size string "18" becomes 18 times the display density in pixels, within 0.01.
        assertEquals(18 * activity.resources.displayMetrics.density, header.textSize, 0.01f)
        assertEquals(Color.RED, header.currentTextColor)
        assertTrue(header.bold)
    }

    @Test
    fun headerKeepsNameWhenColourFailsAndIsBoldOnlyForBold() {
        // A colour that fails to parse is expected to log an IllegalArgumentException. The header
        // still shows its name but is not bold, so the failed colour step ends the styling.
        val badColour = widget(item("{}", """{"name": "Sale", "fontSize": "18", "fontType": "bold", "textColor": "red-ish"}"""))
        val header = badColour.findViewById<TextView>(R.id.header_label)
        assertEquals("Sale", header.text.toString())
        assertFalse(header.bold)
        assertTrue(crashLogs().any { it.throwable is IllegalArgumentException })

        // fontType "normal" must leave the header not bold.
        val normal = widget(item("{}", """{"name": "Sale", "fontSize": "18", "fontType": "normal", "textColor": "#000000"}"""))
        assertFalse(normal.findViewById<TextView>(R.id.header_label).bold)
    }

    @Test
    fun bannerGetsRatioPaddingAndGlideLoadWithPlaceholder() {
        val widget = widget(item("""{"padding": 8, "showTopBottomPadding": true}"""))
        val banner = widget.findViewById<AspectRatioImageView>(R.id.timer_banner)
        // The expected padding in pixels on each padded side at this density.
        val px = widget.dpToPx(8)

        // With showTopBottomPadding true, all four sides get the padding.
        assertEquals(listOf(px, px, px, px), listOf(banner.paddingLeft, banner.paddingTop, banner.paddingRight, banner.paddingBottom))
        // Until an image loads, the banner shows the placeholder drawable.
        assertEquals(R.drawable.placeholder_image, shadowOf(banner.drawable).createdFromResId)
        // Glide stores its request on the view under this tag; its text names the model, which
        // here is the item's imageUrl.
        assertTrue(banner.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag).toString().contains("[model=file:///banner.png"))

        val exactly1000 = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY)
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        // An exact width with an unspecified height leaves the height to the view's own rule.
        banner.measure(exactly1000, unspecified)
        assertEquals(500, banner.measuredHeight)
        val frame = widget.findViewById<View>(R.id.countdown_frame)
        frame.measure(exactly1000, unspecified)
        assertEquals(410, frame.measuredHeight)
    }

    @Test
    fun bannerPadsOnlyLeftAndRightWithoutTopBottomPadding() {
        val banner = widget(item("""{"padding": 8}""")).findViewById<View>(R.id.timer_banner)

        // Without showTopBottomPadding, only left and right are padded and top and bottom stay 0.
        assertEquals(listOf(banner.paddingLeft, 0, banner.paddingLeft, 0),
            listOf(banner.paddingLeft, banner.paddingTop, banner.paddingRight, banner.paddingBottom))
        // Rules out a match where all four sides are zero.
        assertTrue(banner.paddingLeft > 0)
    }

    @Test
    fun overlayTemplateLoadsIntoVisibleWebViewAndEmptyOneDoesNot() {
        val overlay = widget(item("""{"overlay_template": "<p>Sale</p>"}""")).findViewById<WebView>(R.id.webviewBanner)
        assertEquals(View.VISIBLE, overlay.visibility)
        // A non-empty template is loaded into the web view as data and the view is shown; an empty
        // one keeps it gone with nothing loaded.
        assertEquals("<p>Sale</p>", shadowOf(overlay).lastLoadData.data)

        val empty = widget(item("""{"overlay_template": ""}""")).findViewById<WebView>(R.id.webviewBanner)
        assertEquals(View.GONE, empty.visibility)
        assertNull(shadowOf(empty).lastLoadData)
    }

    @Test
    fun runningCountdownShowsTimeLeftAsTwoDigitsPerUnit() {
        // 2 days, 3 hours, 4 minutes and 30 seconds ahead: ((2*24+3)*60+4)*60+30 = 183870 seconds.
        val end = endTime(((2 * 24 + 3) * 60 + 4) * 60L + 30)
        val widget = widget(item("""{"end_time": "$end"}"""))
        // The timer block stays hidden until the first tick.
        assertEquals(View.GONE, widget.visibility(R.id.timer_layout))

        tick()
        // Time has passed since the end time was built, so the expected seconds are recomputed
        // from now rather than fixed at 30.
        val secondsLeft = Duration.between(OffsetDateTime.now(), OffsetDateTime.parse(end)).seconds % 60
        assertEquals(View.VISIBLE, widget.visibility(R.id.countdown_frame))
        assertEquals(View.VISIBLE, widget.visibility(R.id.timer_layout))
        assertEquals(View.GONE, widget.visibility(R.id.bannerView))
        assertEquals(View.VISIBLE, widget.visibility(R.id.days_view))
        // 17 while the days block shows; with days hidden the sum drops to 13, as a later test
        // checks.
        assertEquals(17f, widget.findViewById<LinearLayout>(R.id.parent_view).weightSum)
        val digits = listOf(R.id.days_prefix, R.id.days_suffix, R.id.hrs_prefix, R.id.hrs_suffix,
            R.id.min_prefix, R.id.min_suffix, R.id.sec_prefix, R.id.sec_suffix).map { widget.text(it) }
        // Each unit is shown as tens then units: 2 days give 0 and 2, 3 hours 0 and 3, 4 minutes 0
        // and 4.
        assertEquals(listOf("0", "2", "0", "3", "0", "4", "${secondsLeft / 10}", "${secondsLeft % 10}"), digits)

        val parent = widget.parent as LinearLayout
        // Detaching must stop the tick: 100 ms later no task is left on the looper.
        parent.removeView(widget)
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
        // Marks the digit, so the check after re-adding shows that ticking restarted and rewrote
        // it.
        widget.findViewById<TextView>(R.id.sec_suffix).text = "x"
        parent.addView(widget)
        tick()
        assertTrue(widget.text(R.id.sec_suffix).all { it.isDigit() })
    }

    @Test
    fun lessThanADayLeftHidesDaysBlock() {
        // Five hours left means zero days, so the days block and its spacer must hide.
        val widget = widget(item("""{"end_time": "${endTime(5 * 3600)}"}"""))
        tick()

        assertEquals(View.GONE, widget.visibility(R.id.days_view))
        assertEquals(View.GONE, widget.visibility(R.id.space_two))
        assertEquals(13f, widget.findViewById<LinearLayout>(R.id.parent_view).weightSum)
    }

    @Test
    fun digitSplitKeepsLeadingDigitsInPrefix() {
        // Both dates are 123 days, 7 hours and 30 seconds ahead; the 30 seconds keep days and
        // hours steady while the test runs. 123 days split as 12 and 3, and 7 hours as 0 and 7.
        val time = TimerCalc().calculate(endTime(123 * 86400L + 7 * 3600 + 30), endTime(123 * 86400L + 7 * 3600 + 30))!!

        assertEquals(listOf("12", "3", "0", "7"), listOf(time.daysPrefix(), time.daysSuffix(), time.hrsPrefix(), time.hrsSuffix()))
    }

    @Test
    fun endedCountdownShowsBannerAndStopsTicking() {
        // An end a minute in the past: the frame and timer hide, the banner shows and no tick
        // stays scheduled.
        val widget = widget(item("""{"end_time": "${endTime(-60)}"}"""))
        tick(2)

        assertEquals(View.GONE, widget.visibility(R.id.countdown_frame))
        assertEquals(View.GONE, widget.visibility(R.id.timer_layout))
        assertEquals(View.VISIBLE, widget.visibility(R.id.bannerView))
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)

        // An ended countdown whose item has no image address keeps the banner hidden too.
        val noImage = widget(item("""{"end_time": "${endTime(-60)}"}""", imageUrl = ""))
        tick()
        assertEquals(View.GONE, noImage.visibility(R.id.bannerView))
    }

    @Test
    fun withoutEndTimeTimerNeverShowsAndBannerFollowsImageUrl() {
        // Without end_time the timer never shows and nothing stays scheduled; the banner shows
        // only when the item has an image.
        val withImage = widget(item("{}"))
        tick(2)
        assertEquals(View.GONE, withImage.visibility(R.id.timer_layout))
        assertEquals(View.VISIBLE, withImage.visibility(R.id.bannerView))
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)

        val noImage = widget(item("{}", imageUrl = ""))
        tick()
        assertEquals(View.GONE, noImage.visibility(R.id.bannerView))
    }

    @Test
    fun clickHandsListenerTheObjectBuiltFromAddOnConfig() {
        val clicked = mutableListOf<DynamicObject>()
        val widget = widget(item("""{"imageUrl": "file:///target.png", "type": "collection", "value": "summer", "aspectRatio": "1.5"}"""))
        // A click before any listener is set must not fail and is not recorded, so the two later
        // clicks give the count of 2.
        widget.findViewById<View>(R.id.countdown_frame).performClick()
        widget.setOnItemClickedListener(object : CountdownWidget.ItemClickListener {
            override fun onItemClick(item: DynamicObject) {
                clicked.add(item)
            }
        })
        widget.findViewById<View>(R.id.countdown_frame).performClick()
        widget.findViewById<View>(R.id.bannerView).performClick()

        assertEquals(2, clicked.size)
        val target = clicked[0]
        // The click target is built from the add-on config, not from the item, and the string
        // "1.5" is read as a Double.
        assertEquals(listOf("file:///target.png", "collection", "summer", 1.5),
            listOf(target.imageUrl, target.type, target.value, target.aspectRatio))
    }

    @Test
    fun clickObjectWithoutImageUrlStaysPartlyFilled() {
        var clicked: DynamicObject? = null
        // The config has no imageUrl key; type stays null although it is given, so building stops
        // at the missing key and logs the error.
        val widget = widget(item("""{"type": "collection", "value": "summer"}"""))
        widget.setOnItemClickedListener(object : CountdownWidget.ItemClickListener {
            override fun onItemClick(item: DynamicObject) {
                clicked = item
            }
        })
        widget.findViewById<View>(R.id.bannerView).performClick()

        assertEquals("", clicked!!.imageUrl)
        assertNull(clicked!!.type)
        assertTrue(crashLogs().isNotEmpty())
    }

    @Test
    @Config(qualifiers = "hdpi")
    fun dpToPxRoundsWithSystemDensity() {
        val widget = widget(item("{}"))

        // hdpi density is 1.5: 3 dp is 4.5, which rounds to 5, and 8 dp is exactly 12.
        assertEquals(5, widget.dpToPx(3))
        assertEquals(12, widget.dpToPx(8))
    }

    @Test
    fun digitAnimationsRunAndLeaveBoldValue() {
        val widget = widget(item("{}"))
        val blinking = widget.findViewById<com.qualaro.widget.other.FontTextView>(R.id.sec_suffix)
        val sliding = widget.findViewById<com.qualaro.widget.other.FontTextView>(R.id.min_suffix)

        // One call should start an alpha animation and the other a translate animation; after 900
        // ms both must have set their text in bold.
        widget.blinkAndSetText(blinking, true, "7")
        widget.slideDownAndSetText(sliding, false, "5")
        assertTrue(blinking.animation is AlphaAnimation)
        assertTrue(sliding.animation is TranslateAnimation)
        looper.idleFor(Duration.ofMillis(900))

        assertEquals("7", blinking.text.toString())
        assertEquals("5", sliding.text.toString())
        assertTrue(blinking.bold && sliding.bold)
    }

    @Test
    fun badInputIsLoggedNotThrown() {
        // "next friday" does not parse, so TimerCalc.calculate returns null; the test expects the
        // timer to stay hidden and a NullPointerException to be logged.
        val badEndTime = widget(item("""{"end_time": "next friday"}"""))
        tick()
        assertEquals(View.GONE, badEndTime.visibility(R.id.timer_layout))
        assertTrue(crashLogs().any { it.throwable is NullPointerException })

        ShadowLog.clear()
        // A title without fontSize is expected to log a JSONException; the banner stays hidden
        // although the item has an image, so the failure ends setup early.
        val noFontSize = widget(item("""{"imageUrl": "file:///target.png"}""", """{"name": "Sale"}"""))
        tick()
        assertEquals(View.GONE, noFontSize.visibility(R.id.bannerView))
        assertTrue(crashLogs().any { it.throwable is org.json.JSONException })
    }
}
