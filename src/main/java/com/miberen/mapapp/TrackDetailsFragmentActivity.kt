/*
 * Shows a track's details in a swipeable pager, where the first page covers the whole track and
 * each later page covers one segment, and deletes the track after a confirmed dialog. onCreate
 * reads the track id from the intent, loads its TrackInfo from TrackRepository, and wires
 * SegmentsPagerAdapter plus a page listener that updates the segment header. When shouldShowHint
 * allows, showSwipeHint runs after a delay, fakes a drag by dispatching synthetic touch events to
 * the pager, and then shows a Snackbar. hintShown survives recreation through saved state, while
 * the time of the last hint is kept in the activity's preferences.
 */
package com.miberen.mapapp

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.activity.enableEdgeToEdge
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.bulkdownload.TrackRepository
import app.ui.ConfirmDialog
import app.util.DeviceUtils
import app.util.ErrorLog
import com.miberen.mapapp.ui.EdgeToEdge2
import com.google.android.material.snackbar.Snackbar
import geo.TrackInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.max

/**
 * Hosts either the entire track or the particular segment of a track.
 *
 */
class TrackDetailsFragmentActivity : BaseLayoutActivity(), ConfirmDialog.ConfigDialogListener {

    private lateinit var root: View

    private lateinit var viewPager: ViewPager
    private lateinit var adapter: SegmentsPagerAdapter

    private lateinit var tvSegmentHeader: TextView

    /**
     * Set when the hint animation ends; it is saved in onSaveInstanceState so a recreated activity
     * does not repeat the hint.
     */
    private var hintShown = false

    /**
     * -1 means the intent carried no id; onCreate then stops early and deletion is skipped.
     */
    private var trackId: Long = -1

    /**
     * The down time and event time both come from the current clock, with the event time 100 ms
     * later; metaState is 0.
     */
    private fun createTouchEvent(actionCode: Int, sx: Float, sy: Float): MotionEvent {
        val ts = System.currentTimeMillis()
        return MotionEvent.obtain(ts, ts + 100, actionCode, sx, sy, 0)
    }

    /**
     * Needs a measured pager, since its size sets the drag path: on a 1080 px wide pager the drag
     * spans a third, 360 px, starting a dimension offset in from the right edge at half the
     * height. ACTION_DOWN is sent on start, ACTION_MOVE on each frame, and ACTION_UP on end or
     * cancel, so the pager is not left mid-drag.
     */
    private fun showSwipeHint() {
        val w = viewPager.width
        val h = viewPager.height

        val fw = w.toFloat()

        val startX = fw - resources.getDimension(R.dimen.swipe_hint_start_offset)
        val startY = h / 2f
        val transX = fw / 3f
        val endX = startX - transX

        val anim = ValueAnimator.ofFloat(0f, 1f).apply {
            repeatCount = 0
            duration = 650
            interpolator = DecelerateInterpolator()
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(p0: Animator) {
                    val me = createTouchEvent(MotionEvent.ACTION_DOWN, startX, startY)
                    viewPager.dispatchTouchEvent(me)
                }

                override fun onAnimationEnd(p0: Animator) {
                    val me = createTouchEvent(MotionEvent.ACTION_UP, startX, startY)
                    viewPager.dispatchTouchEvent(me)

                    Snackbar.make(root, R.string.swipe_for_segments_hint, Snackbar.LENGTH_LONG)
                            .setAction(android.R.string.ok) {
                                // The OK action jumps to page 1, the first segment page.
                                viewPager.setCurrentItem(1)
                            }.show()

                    hintShown = true
                }

                override fun onAnimationCancel(animation: Animator) {
                    val me = createTouchEvent(MotionEvent.ACTION_UP, startX, startY)
                    viewPager.dispatchTouchEvent(me)
                }
            })
            addUpdateListener { anm: ValueAnimator ->
                if (DeviceUtils.isActivityAlive(this@TrackDetailsFragmentActivity)) {
                    try {
                        val x = startX - transX * (anm.animatedValue as Float)
                        val me = createTouchEvent(MotionEvent.ACTION_MOVE, x, startY)
                        viewPager.dispatchTouchEvent(me)
                    } catch (e: Exception) {
                        ErrorLog.logException(e)
                    }
                }
            }
        }
        anim.start()
        // The time is stored when the hint starts, not when it ends, and shouldShowHint compares
        // against it.
        getPreferences(Context.MODE_PRIVATE).edit().putLong(KEY_LAST_HINT_SHOWN_TS, System.currentTimeMillis()).apply()
    }

    /**
     * This will return true if a swipe hint should be shown.
     * That is the case if the track has more than one segment, the hint was not shown yet
     * and at least an hour has passed since it was last shown.
     *
     * @param trackInfo The TrackInfo whose segments are shown.
     * @return true if a hint should be shown, false otherwise.
     */
    private fun shouldShowHint(trackInfo: TrackInfo): Boolean {
        // max(1, ...) turns zero or negative values into 1, so those never show the hint; the same
        // segmentCount drives the page count in SegmentsPagerAdapter.
        return if (!hintShown && max(1, trackInfo.segmentCount) > 1) {
            // A missing preference reads as 0, so the one-hour (3600000 ms) check passes on the
            // first run.
            val lastTs = getPreferences(Context.MODE_PRIVATE).getLong(KEY_LAST_HINT_SHOWN_TS, 0)
            val now = System.currentTimeMillis()
            (now - lastTs) > 3600000
        } else {
            false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is enabled before super.onCreate, and insets are applied to root only in
        // that same case.
        val isEdgeToEdgeSupported = EdgeToEdge2.isEdgeToEdgeSupported()
        if (isEdgeToEdgeSupported) {
            enableEdgeToEdge()
        }
        super.onCreate(savedInstanceState)

        setContentView(R.layout.airmap_dta)

        root = findViewById(R.id.root)
        if (isEdgeToEdgeSupported) {
            EdgeToEdge2.applyInsets(root)
        }
        viewPager = findViewById(R.id.viewpager)
        tvSegmentHeader = findViewById(R.id.txt_segment_hdr)

        // A null bundle or a missing key leaves hintShown false.
        hintShown = savedInstanceState?.containsKey(KEY_SEGMENTS_HINT_SHOWN) == true && savedInstanceState.getBoolean(KEY_SEGMENTS_HINT_SHOWN)

        // A null intent and a missing extra both yield -1.
        trackId = intent?.getLongExtra("trackId", -1) ?: -1

        if (trackId == -1L) {
            tvSegmentHeader.text = "no id given"
            return
        }

        // When the lookup returns null, the pager gets no adapter, no listener and no hint.
        val trackInfo: TrackInfo? = TrackRepository.getInstance(this).getTrackById(trackId)

        if (trackInfo != null) {
            adapter = SegmentsPagerAdapter(supportFragmentManager, trackInfo)
            viewPager.adapter = adapter

            viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                    /* nothing to do */
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    /* nothing to do */
                }

                // Page 0 is the whole track and hides the header; page n reads as segment n of
                // segmentCount, e.g. page 2 with 3 gives "2 of 3".
                override fun onPageSelected(position: Int) {
                    if (position == 0) {
                        tvSegmentHeader.visibility = View.GONE
                    } else {
                        tvSegmentHeader.text = getString(R.string.segment_x_of_y, position, trackInfo.segmentCount)
                        tvSegmentHeader.visibility = View.VISIBLE
                    }
                }
            })

            if (shouldShowHint(trackInfo)) {
                // Posted on the pager with a 1250 ms delay rather than called directly, because
                // showSwipeHint reads the pager's width and height.
                viewPager.postDelayed({ showSwipeHint() }, 1250)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Item 1234 replays the hint on demand, bypassing shouldShowHint but still updating the
        // stored timestamp.
        return if (item.itemId == 1234) {
            showSwipeHint()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only a true flag is stored; onCreate treats an absent key as false.
        if (hintShown) {
            outState.putBoolean(KEY_SEGMENTS_HINT_SHOWN, true)
        }
    }

    /**
     * Each position builds a new TrackDetailFragment keyed by the track id.
     */
    private class SegmentsPagerAdapter(fm: FragmentManager, private val track: TrackInfo) : FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            // A value of 1 or less gives a single whole-track page; larger values add that page in
            // front, e.g. 3 gives 4 pages.
            val c = max(track.segmentCount, 1)
            return if (c > 1) c + 1 else c
        }

        override fun getItem(position: Int): Fragment {
            return TrackDetailFragment().apply {
                arguments = Bundle().apply {
                    putLong("trackId", track.id)
                    // Page 0 has no segment key; page n maps to the zero-based segment n - 1.
                    if (position > 0) {
                        putInt("track.segment", position - 1)
                    }
                }
            }
        }
    }

    override fun onDialogCancelled(actionCode: Int) {
        /* NOP */
    }

    override fun onNegativeButtonClicked(actionCode: Int, returnData: Intent?) {

    }

    override fun onNeutralButtonClicked(actionCode: Int) {
        /* NOP */
    }

    override fun onPositiveButtonClicked(actionCode: Int, data: Intent?) {
        // Action code 4 deletes the track on the IO dispatcher, then back on Main flags the track
        // list to refresh on resume and finishes the activity.
        if (actionCode == 4) {
            if (trackId != -1L) {
                val trackRepo = TrackRepository.getInstance(this)
                CoroutineScope(Dispatchers.Main).launch {
                    withContext(Dispatchers.IO) {
                        trackRepo.deleteTrack(trackId)
                    }
                    TrackListFragment.requestRefresh(true)
                    finish()
                }
            }
        }
    }

    companion object {

        /**
         * Preference key for the last hint start time, in epoch milliseconds.
         */
        private const val KEY_LAST_HINT_SHOWN_TS = "last_hint_show_ts"

        /**
         * Saved-state key for hintShown.
         */
        private const val KEY_SEGMENTS_HINT_SHOWN = "segments_hint_shown"
    }
}
