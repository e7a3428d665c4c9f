/*
 * Builds a countdown banner from a list of DynamicObject items. The constructor inflates the timer
 * template, applies the last item's header, banner image, padding and optional HTML overlay, then
 * starts a one-second Handler tick. Each tick asks TimerCalc for the time left. While the
 * countdown runs, the changed digits animate and the banner image stays hidden; once it ends, or
 * when no end time is set, the timer is hidden, the banner appears if an image URL exists, and
 * ticking stops. Attach and detach restart and cancel the tick, and taps report the add-on
 * config's DynamicObject to the registered listener.
 */
package com.qualaro.robin.kotlin.customWidget.countdown

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import app.data.model.DynamicObject

import co.tapcart.app.store.R

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions
import com.qualaro.robin.kotlin.crashLogger
import com.qualaro.robin.kotlin.constants.TimerTranslationKeys
import com.qualaro.utils.AppUtils
import com.qualaro.utils.Translation
import com.qualaro.widget.CustomFrameLayoutAspectRatio
import com.qualaro.widget.other.AspectRatioImageView
import com.qualaro.widget.other.FontTextView

import org.json.JSONObject

/**
 * The context property shadows View's context inside this class, so this.context!! reads the
 * constructor argument while getContext() reads the view's own context.
 */
class CountdownWidget(
    private var context: Context?,
    dynamicObjectList: List<DynamicObject>
) : RelativeLayout(context) {

    /**
     * Uses the looper of the thread that constructs the widget, so every tick runs on that thread
     * next to the view updates it makes.
     */
    private val handler: Handler = Handler()
    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this must stay
     * above the init block that calls setupTimer, which inflates with it.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Assigned only near the end of setupTimer. If setup throws or returns early, it stays unset,
     * which is why attach and detach check isInitialized before touching it.
     */
    private lateinit var updateRunnable: Runnable
    /**
     * Read when a tap happens, so a listener registered after construction still receives taps;
     * while it is null, taps do nothing.
     */
    private var listener: ItemClickListener? = null

    init {
        setupTimer(context, dynamicObjectList)
    }

    // Ticks stop while the widget is off screen and start again when it is back.
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (::updateRunnable.isInitialized) {
            // Removing first keeps a single pending tick when the post from setupTimer is still
            // queued or the view is reattached. Without it, two chains would each repost every
            // second.
            handler.removeCallbacks(updateRunnable)
            handler.postDelayed(updateRunnable, 1000)
        }
    }

    override fun onDetachedFromWindow() {
        // Drops the pending tick, so the handler stops running the runnable and the views it
        // captured while the widget is off screen.
        if (::updateRunnable.isInitialized) handler.removeCallbacks(updateRunnable)
        super.onDetachedFromWindow()
    }

    /**
     * Receives the object built by buildTimerObject for the last item in the list.
     */
    interface ItemClickListener {
        fun onItemClick(item: DynamicObject)
    }

    // -----------------------------
    // Setup timer
    // -----------------------------
    private fun setupTimer(context: Context?, dynamicObjectList: List<DynamicObject>) {

        // Runs once from init. It inflates, applies the items, wires the taps, then creates and
        // posts the tick. Any exception before the final post is logged by the outer catch and
        // leaves the widget with no running timer.
        try {

            // With attachToRoot true, the template is added as a child of this layout and the
            // returned view is this widget, so every findViewById below searches the inflated
            // template.
            val view = inflater.inflate(
                R.layout.template_countdown_timer,
                this,
                true
            )

            val timerLayout: RelativeLayout = view.findViewById(R.id.timer_layout)
            // Captured by the runnable. It is set once the countdown is over or has no end time,
            // and the following tick reads it to stop reposting.
            var timeEnded = false
            val daysView: RelativeLayout = view.findViewById(R.id.days_view)
            val spaceTwoLayout: RelativeLayout = view.findViewById(R.id.space_two)
            val parentView: LinearLayout = view.findViewById(R.id.parent_view)
            val customFrameLayout = view.findViewById<CustomFrameLayoutAspectRatio>(R.id.countdown_frame)
            val webAddOverlay = view.findViewById<WebView>(R.id.webviewBanner)

            val bannerParentView: RelativeLayout = view.findViewById(R.id.bannerView)
            val headerTextView: FontTextView = view.findViewById(R.id.header_label)
            val bannerView: AspectRatioImageView = view.findViewById(R.id.timer_banner)

            val daysPrefixTextView: FontTextView = view.findViewById(R.id.days_prefix)
            val daysSuffixTextView: FontTextView = view.findViewById(R.id.days_suffix)

            val hrsPrefixTextView: FontTextView = view.findViewById(R.id.hrs_prefix)
            val daySeperatorTextView: FontTextView = view.findViewById(R.id.day_seperator)
            val hrsSuffixTextView: FontTextView = view.findViewById(R.id.hrs_suffix)

            val minPrefixTextView: FontTextView = view.findViewById(R.id.min_prefix)
            val hrsSeperatorTextView: FontTextView = view.findViewById(R.id.seperator_one)
            val minSuffixTextView: FontTextView = view.findViewById(R.id.min_suffix)

            val secPrefixTextView: FontTextView = view.findViewById(R.id.sec_prefix)
            val minSeperatorTextView: FontTextView = view.findViewById(R.id.seperator_two)
            val secSuffixTextView: FontTextView = view.findViewById(R.id.sec_suffix)

            val daysLabelTextView: FontTextView = view.findViewById(R.id.days_label)
            val hrsLabelTextView: FontTextView = view.findViewById(R.id.hrs_label)
            val minLabelTextView: FontTextView = view.findViewById(R.id.min_label)
            val secLabelTextView: FontTextView = view.findViewById(R.id.sec_label)

            // -----------------------------
            // Translation for labels
            // -----------------------------
            daysLabelTextView.text = Translation.fetchTranslation(TimerTranslationKeys.daysKey(), this.context!!.getString(R.string.days))
            hrsLabelTextView.text = Translation.fetchTranslation(TimerTranslationKeys.hoursKey(), this.context!!.getString(R.string.hrs_label))
            minLabelTextView.text = Translation.fetchTranslation(TimerTranslationKeys.minutesKey(), this.context!!.getString(R.string.min_label))
            secLabelTextView.text = Translation.fetchTranslation(TimerTranslationKeys.secondsKey(), this.context!!.getString(R.string.seconds_label))

            // Forces left-to-right order so the day, hour, minute and second blocks keep the same
            // sequence under right-to-left locales.
            parentView.layoutDirection = View.LAYOUT_DIRECTION_LTR

            // An empty finalImageUrl later keeps the banner hidden, and an empty endTime skips the
            // countdown entirely.
            var finalImageUrl = ""
            var endTime = ""
            var timerObject: DynamicObject? = null
            var padding = 0
            var showTopBottomPadding = false

            // Each item overwrites the image URL, end time, click object and header, so only the
            // last item's values drive the timer. Padding and showTopBottomPadding keep the previous
            // item's value when the key is absent.
            for (item in dynamicObjectList) {

                // -----------------------------
                // Basic Translations
                // -----------------------------
                val name =
                    try {
                        // A missing name or a failed lookup falls back to an empty header instead
                        // of aborting the setup.
                        if (item.widget.title.has("translate_key"))
                            Translation.fetchTranslation(
                                item.widget.title.getString("translate_key"),
                                item.widget.title["name"].toString()
                            )
                        else
                            item.widget.title["name"].toString()
                    } catch (e: Exception) {
                        crashLogger.logException(e, false)
                        e.printStackTrace()
                        ""
                    }

                val type =
                    try {
                        // Absent keys give an empty type or value, which are copied into the click
                        // object as they are.
                        if (item.widget.addOnConfig.has("type"))
                            item.widget.addOnConfig["type"].toString()
                        else ""
                    } catch (e: Exception) {
                        crashLogger.logException(e, false)
                        e.printStackTrace()
                        ""
                    }

                val value =
                    try {
                        if (item.widget.addOnConfig.has("value"))
                            item.widget.addOnConfig["value"].toString()
                        else ""
                    } catch (e: Exception) {
                        crashLogger.logException(e, false)
                        e.printStackTrace()
                        ""
                    }

                // Rebuilt for every item, so the click object always comes from the last item.
                timerObject = buildTimerObject(item.widget.addOnConfig, type, value)

                finalImageUrl = item.imageUrl

                // Unlike the fields above, these lookups are not guarded: JSONObject.get throws
                // when a key is missing, which jumps to the outer catch and skips the click
                // listeners and the tick.
                val fontSize = item.widget.title["fontSize"].toString()
                val fontType = item.widget.title["fontType"].toString()
                val textColor = item.widget.title["textColor"].toString()

                // An item without this key leaves the WebView as the layout or an earlier item
                // left it.
                if (item.widget.addOnConfig.has("overlay_template")) {
                    val template =
                        item.widget.addOnConfig.getString("overlay_template")
                    loadOverlay(webAddOverlay, template)
                }

                // Kept as the raw string and handed to TimerCalc again on every tick.
                if (item.widget.addOnConfig.has("end_time")) {
                    endTime = item.widget.addOnConfig.getString("end_time")
                }

                // A value getInt cannot convert throws into the outer catch, ending the setup
                // there.
                if (item.widget.addOnConfig.has("padding")) {
                    padding = item.widget.addOnConfig.getInt("padding")
                }

                if (item.widget.addOnConfig.has("showTopBottomPadding")) {
                    showTopBottomPadding = item.widget.addOnConfig.getBoolean("showTopBottomPadding")
                }

                applyHeaderStyle(
                    headerTextView,
                    name,
                    fontSize,
                    fontType,
                    textColor
                )

                // -----------------------------
                // Banner configuration
                // -----------------------------
                try {
                    // The frame's ratio is the same for every item, while the banner image takes
                    // the item's own aspectRatio.
                    customFrameLayout.setAspectRatio(0.41f)

                    bannerView.setAspectRatioEnabled(true)
                    bannerView.setAspectRatio(item.aspectRatio.toFloat())

                    // Example: padding 10 at density 2.625 gives 26 px. With showTopBottomPadding
                    // false, only the left and right sides get it.
                    val paddingPx = dpToPx(padding)

                    if (showTopBottomPadding) {
                        bannerView.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
                    } else {
                        bannerView.setPadding(paddingPx, 0, paddingPx, 0)
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // -----------------------------
                // Load banner image
                // -----------------------------
                try {
                    val requestOptions = RequestOptions()
                        .placeholder(AppUtils.getPlaceholderImage())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .priority(Priority.HIGH)

                    // Loads asynchronously with the placeholder showing until the image arrives,
                    // caching both source and transformed results on disk.
                    Glide.with(this.context!!)
                        .load(finalImageUrl)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .apply(requestOptions)
                        .into(bannerView)

                } catch (e: Exception) {
                    crashLogger.recordException(e, false)
                    e.printStackTrace()
                    // Returning here skips any later items, both click listeners and the tick, so
                    // updateRunnable stays uninitialized.
                    return
                }
            }

            // -----------------------------
            // Click Listener
            // -----------------------------
            customFrameLayout.setOnClickListener {
                // Both click listeners deliver the same timerObject, the one built for the last
                // item.
                if (listener != null) {
                    listener!!.onItemClick(timerObject!!)
                }
            }

            bannerParentView.setOnClickListener {
                if (listener != null) {
                    listener!!.onItemClick(timerObject!!)
                }
            }

            // -----------------------------
            // Timer Runnable
            // -----------------------------
            // Reposts itself every second until the countdown has ended
            updateRunnable = object : Runnable {

                // Reposting comes before the work, so the tick that sets timeEnded has already
                // queued one more run. That run repeats the end branch and only then stops the
                // chain.
                override fun run() {

                    if (timeEnded) {
                        handler.removeCallbacks(updateRunnable)
                    } else {
                        handler.postDelayed(updateRunnable, 1000)
                    }

                    try {
                        if (endTime != "") {

                            // A fresh TimerCalc is made each tick, and nothing about the remaining
                            // time is carried between ticks in this class.
                            val timerCalc = TimerCalc()
                            val timeLeft =
                                timerCalc.calculate(endTime, endTime)

                            if (timeLeft!!.isRunning()) {

                                // While counting down, the frame ignores taps, and the plain
                                // banner is hidden behind the timer.
                                customFrameLayout.isClickable = false
                                timerLayout.visibility = View.VISIBLE
                                customFrameLayout.visibility = View.VISIBLE
                                bannerParentView.visibility = View.GONE
                                timeLeft.setStarted(true)

                                // With days shown, the row's total weight is 17. When the days
                                // block and its spacer are hidden, it drops to 13, so the
                                // remaining blocks share the width.
                                if (timeLeft.hasDays()) {
                                    parentView.weightSum = 17f
                                    daysView.visibility = View.VISIBLE
                                    spaceTwoLayout.visibility = View.VISIBLE
                                } else {
                                    parentView.weightSum = 13f
                                    daysView.visibility = View.GONE
                                    spaceTwoLayout.visibility = View.GONE
                                }

                                // Reloaded every tick, and one instance is shared by all three
                                // separators, so their blink restarts once per second.
                                val blinkAnimation =
                                    AnimationUtils.loadAnimation(context, R.anim.timer_blink)

                                daySeperatorTextView.startAnimation(blinkAnimation)
                                hrsSeperatorTextView.startAnimation(blinkAnimation)
                                minSeperatorTextView.startAnimation(blinkAnimation)

                                // updateTimeText skips views whose text already matches, so only
                                // changed digits animate. Only the seconds suffix takes the
                                // blink-first path.
                                updateTimeText(daysPrefixTextView, false, timeLeft.daysPrefix())
                                updateTimeText(daysSuffixTextView, false, timeLeft.daysSuffix())

                                updateTimeText(hrsPrefixTextView, false, timeLeft.hrsPrefix())
                                updateTimeText(hrsSuffixTextView, false, timeLeft.hrsSuffix())

                                updateTimeText(minPrefixTextView, false, timeLeft.minPrefix())
                                updateTimeText(minSuffixTextView, false, timeLeft.minSuffix())

                                updateTimeText(secPrefixTextView, false, timeLeft.secPrefix())
                                updateTimeText(secSuffixTextView, true, timeLeft.secSuffix())

                            } else {

                                // Once ended, the frame is clickable again but also gone, so taps
                                // arrive only through the banner, which shows only when the last
                                // item had an image URL.
                                customFrameLayout.isClickable = true

                                timerLayout.visibility = View.GONE
                                customFrameLayout.visibility = View.GONE

                                if (finalImageUrl == "")
                                    bannerParentView.visibility = View.GONE
                                else
                                    bannerParentView.visibility = View.VISIBLE

                                timeEnded = true
                            }

                        } else {

                            // With no end time the timer is never shown, and the ticks stop.
                            customFrameLayout.isClickable = true
                            customFrameLayout.visibility = View.GONE
                            timerLayout.visibility = View.GONE

                            if (finalImageUrl == "")
                                bannerParentView.visibility = View.GONE
                            else
                                bannerParentView.visibility = View.VISIBLE

                            timeEnded = true
                        }

                    } catch (e: Exception) {
                        crashLogger.recordException(e, false)
                    }
                }
            }

            // The first tick runs one second after construction. onAttachedToWindow replaces this
            // pending post rather than adding a second one.
            handler.postDelayed(updateRunnable, 1000)

        } catch (e: Exception) {
            crashLogger.recordException(e, false)
            e.printStackTrace()
        }
    }

    // -----------------------------
    // Build Timer Object
    // -----------------------------
    private fun buildTimerObject(
        addOnConfig: JSONObject,
        type: String,
        value: String
    ): DynamicObject {

        // Fields are set in order, so a missing imageUrl throws before type, value and aspect
        // ratio are set, and the partly filled object is still returned.
        val imageTimerObject = DynamicObject()

        try {
            imageTimerObject.setImageUrl(addOnConfig.getString("imageUrl"))
            imageTimerObject.setType(type)
            imageTimerObject.setValue(value)

            // Read with getString and parsed, so both the number 1.5 and the string "1.5" become
            // 1.5. A non-numeric string throws after the other fields are already set.
            if (addOnConfig.has("aspectRatio")) {
                imageTimerObject.setAspectRatio(
                    java.lang.Double.valueOf(addOnConfig.getString("aspectRatio"))
                )
            }

        } catch (e: Exception) {
            crashLogger.recordException(e, false)
            e.printStackTrace()
        }

        return imageTimerObject
    }

    // -----------------------------
    // Set timer value
    // -----------------------------
    private fun updateTimeText(
        textView: FontTextView,
        isSec: Boolean,
        setVal: String
    ) {

        // A digit animates only when its value changes. Seconds play blink then slide; every other
        // digit plays slide then blink.
        try {

            if (textView.text != setVal) {

                if (isSec)
                    blinkAndSetText(textView, isSec, setVal)
                else
                    slideDownAndSetText(textView, isSec, setVal)

            }

        } catch (e: Exception) {

            e.printStackTrace()
            crashLogger.recordException(e, false)

        }
    }

    // -----------------------------
    // WebView Overlay
    // -----------------------------
    private fun loadOverlay(webView: WebView, template: String) {

        try {

            // An empty template leaves the WebView untouched. Otherwise it is shown with a
            // transparent background and given the template as UTF-8 HTML.
            if (template.isNotEmpty()) {

                webView.visibility = View.VISIBLE
                webView.setBackgroundColor(Color.TRANSPARENT)
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

                webView.loadData(
                    template,
                    "text/html",
                    "utf-8"
                )

                val settings = webView.settings
                settings.layoutAlgorithm =
                    WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING

            }

        } catch (e: Exception) {

            crashLogger.recordException(e, false)
            e.printStackTrace()
            // On any failure the overlay is hidden rather than left half set up.
            webView.visibility = View.GONE

        }
    }

    // -----------------------------
    // DP to Pixel
    // -----------------------------
    fun dpToPx(dp: Int): Int {

        // Uses the system display density rather than this view's resources.
        val density = Resources.getSystem().displayMetrics.density

        // Adding 0.5 before truncating rounds non-negative values to the nearest pixel: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5 px.
        return (dp * density + 0.5f).toInt()

    }

    // -----------------------------
    // Animations
    // -----------------------------
    fun blinkAndSetText(
        textView: FontTextView,
        isSec: Boolean,
        timeVal: String
    ) {

        // Sets the text when the blink starts and again when it ends. For seconds, the end starts
        // slideDownAndSetText, whose end starts nothing for seconds. For other digits this is the
        // last step after the slide. The listener is attached after startAnimation, but the
        // animation begins on the next drawn frame, so onAnimationStart still reaches it.
        try {

            val blinkAnimation =
                AnimationUtils.loadAnimation(getContext(), R.anim.timer_anim)

            textView.startAnimation(blinkAnimation)

            blinkAnimation.setAnimationListener(object : Animation.AnimationListener {

                override fun onAnimationStart(animation: Animation) {
                    // Bold is applied on top of the current typeface, so a digit stays bold after
                    // its first change.
                    textView.setTypeface(textView.typeface, Typeface.BOLD)
                    textView.text = timeVal
                }

                override fun onAnimationEnd(animation: Animation) {
                    if (isSec)
                        slideDownAndSetText(textView, isSec, timeVal)

                    textView.setTypeface(textView.typeface, Typeface.BOLD)
                    textView.text = timeVal
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })

        } catch (e: Exception) {

            crashLogger.recordException(e, false)

        }
    }

    /**
     * Never changes the text itself, so a non-seconds digit shows its old value while sliding and
     * switches only when the following blink starts.
     */
    fun slideDownAndSetText(
        textView: FontTextView,
        isSec: Boolean,
        timeVal: String
    ) {

        try {

            val slideAnimation =
                AnimationUtils.loadAnimation(getContext(), R.anim.slide_down)

            textView.startAnimation(slideAnimation)

            slideAnimation.setAnimationListener(object : Animation.AnimationListener {

                override fun onAnimationEnd(animation: Animation) {
                    if (!isSec)
                        blinkAndSetText(textView, isSec, timeVal)
                }

                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationStart(animation: Animation) {}
            })

        } catch (e: Exception) {

            crashLogger.recordException(e, false)

        }
    }

    // -----------------------------
    // Header Style
    // -----------------------------
    private fun applyHeaderStyle(
        textView: FontTextView,
        name: String,
        fontSize: String,
        fontType: String,
        textColor: String
    ) {

        // The text is set first, so a non-numeric fontSize or a color Color.parseColor rejects
        // still leaves the header text, and only the later styling is skipped. A fontSize of "16"
        // gives 16 dp. Any fontType other than "bold" leaves the typeface unchanged.
        try {

            textView.text = name
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize.toFloat())
            textView.setTextColor(Color.parseColor(textColor))

            if (fontType == "bold") {
                textView.setTypeface(textView.typeface, Typeface.BOLD)
            }

        } catch (e: Exception) {

            crashLogger.recordException(e, false)

        }
    }

    // -----------------------------
    // Click Listener
    // -----------------------------
    fun setOnItemClickedListener(listener: ItemClickListener) {
        // Replaces any earlier listener. It works after construction because the click handlers
        // read the field when tapped.
        this.listener = listener
    }

}
