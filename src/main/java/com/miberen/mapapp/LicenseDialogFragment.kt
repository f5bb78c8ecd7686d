/*
 * Shows a non-cancelable dialog whose pager walks the user through a license page and a privacy
 * page. It adds an advertising consent page when the boolean resource eu_user_consent_required is
 * true and the euAdsConsentTab argument is set. A ViewFlipper follows the pager index so each page
 * shows its own buttons, and the page-change listener hides the negative button on the consent
 * page. Accepting or declining notifies the hosting activity through LicenseDialogCallback when it
 * implements it, then removes the fragment tagged "lic". With the consent page, the user can
 * accept only after reaching that page, tracked by consentPageShown and scrolledToEnd.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.miberen.mapapp.ui.EdgeToEdge2
import app.util.ErrorLog

class LicenseDialogFragment : DialogFragment() {

    companion object {}

    /**
     * Chooses between the two-page and the three-page adapter; it is read in onCreate, which runs
     * before onCreateView builds the pager.
     */
    private var euAdsConsentTab = false

    /**
     * Set only when the positive button sends the user to the consent page; the goto-end button
     * accepts directly only after that has happened.
     */
    private var consentPageShown = false
    /**
     * Set by the goto-end button or by selecting page 2; once true, the positive button accepts
     * instead of moving to the consent page.
     */
    private var scrolledToEnd = false

    /**
     * Removes only a fragment registered under the tag "lic" in the parent manager; if this dialog
     * was added under another tag, nothing is removed.
     */
    private fun removeLicenseFragment() {
        val fm = parentFragmentManager
        fm.findFragmentByTag("lic")?.run {
            fm.beginTransaction().remove(this).commit()
        }
    }

    /**
     * The activity callback runs before the removal is committed, so the activity is notified
     * while this fragment is still attached.
     */
    private fun acceptLicense() {
        ErrorLog.logMessage("licenseTermsAccepted()")
        (activity as? LicenseDialogCallback)?.onLicenseAccepted()
        removeLicenseFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.Theme_Mapapp)
        // When the resource is false the argument is ignored and the dialog always uses the
        // two-page adapter.
        if (resources.getBoolean(R.bool.eu_user_consent_required)) {
            arguments?.also { bundle ->
                if (bundle.containsKey("euAdsConsentTab")) euAdsConsentTab = bundle.getBoolean("euAdsConsentTab", false)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.license_dfrag, container, false)

        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            EdgeToEdge2.applyInsets(v)
        }

        val viewPager = v.findViewById<ViewPager>(R.id.viewPager)
        viewPager.adapter = if (euAdsConsentTab) ConsentPagerAdapter(childFragmentManager) else LicensePagerAdapter(childFragmentManager)

        val actionNegative: Button = v.findViewById(R.id.action_negative)
        actionNegative.setOnClickListener {
            (activity as? LicenseDialogCallback)?.onLicenseClosed()
            removeLicenseFragment()
        }

        val flip = v.findViewById<ViewFlipper>(R.id.viewFlipper)
        // The listener sets the flipper child to the page index, so the flipper needs one child
        // per page for the two to stay aligned.
        viewPager.addOnPageChangeListener(PagerPageChangeListener(flip, actionNegative, this))

        v.findViewById<Button>(R.id.action_next).setOnClickListener {
            viewPager.currentItem = 1
        }

        // With the consent page, a press on page 0 or 1 jumps to page 2 and sets consentPageShown;
        // selecting that page also sets scrolledToEnd, so the next press accepts. Without the
        // consent page, the first press accepts.
        v.findViewById<Button>(R.id.action_positive).setOnClickListener {
            if (euAdsConsentTab && !scrolledToEnd) {
                viewPager.currentItem = 2
                consentPageShown = true
            } else {
                acceptLicense()
            }
        }

        // Without the consent page consentPageShown is never set, so this button always moves to
        // page 1 and shows the toast; with it, the button accepts only after the positive button
        // has opened the consent page.
        v.findViewById<Button>(R.id.action_goto_end).setOnClickListener {
            scrolledToEnd = true

            if (consentPageShown) {
                acceptLicense()
            } else {
                viewPager.currentItem = 1
                Toast.makeText(context, R.string.enable_continue_button, Toast.LENGTH_SHORT).show()
            }
        }

        // Back presses and outside taps do not dismiss the dialog; it closes only through the
        // negative button or the accept paths.
        isCancelable = false

        return v
    }

    /**
     * Open so the consent adapter can reuse pages 0 and 1 and their titles.
     */
    private open inner class LicensePagerAdapter(fm: FragmentManager) :
        FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        /**
         * Lazy so each adapter instance builds this fragment at most once; FragmentPagerAdapter
         * calls getItem only when no fragment with the matching tag is already in the manager.
         */
        private val licenseFragment: AssetHtmlFragment by lazy {
            AssetHtmlFragment().apply {
                arguments = Bundle().apply {
                    putString("asset.html", "license.html")
                    putBoolean("chk_loc", true)
                }
            }
        }

        private val privacyFragment: AssetHtmlFragment by lazy {
            AssetHtmlFragment().apply {
                arguments = Bundle().apply {
                    putString("asset.html", "privacy_policy.html")
                    putBoolean("chk_loc", true)
                }
            }
        }

        /**
         * Every position other than 0 returns the privacy page, which lets the subclass delegate
         * position 1 here.
         */
        override fun getItem(position: Int): Fragment {
            return if (position == 0) {
                licenseFragment
            } else {
                privacyFragment
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return if (position == 0) getString(R.string.license) else getString(R.string.privacy_policy)
        }

        override fun getCount(): Int = 2

        /**
         * FragmentPagerAdapter builds fragment tags from this id, so each position maps to a
         * stable tag, and the subclass inherits id 2 for the consent page.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }

    private inner class ConsentPagerAdapter(fm: FragmentManager) : LicensePagerAdapter(fm) {
        private val consentFragment by lazy { AdsConsentFragment() }

        override fun getItem(position: Int): Fragment {
            return if (position == 2) {
                consentFragment
            } else {
                super.getItem(position)
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return if (position == 2) {
                getString(R.string.advertising)
            } else {
                super.getPageTitle(position)
            }
        }

        override fun getCount(): Int = 3
    }

    /**
     * Nested rather than inner, so it reaches the private scrolledToEnd through the explicit owner
     * reference.
     */
    class PagerPageChangeListener(
        private val flipper: ViewFlipper, private val button: Button, private val owner: LicenseDialogFragment
    ) : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageSelected(position: Int) {
            flipper.displayedChild = position
            // Only the consent page has an index above 1, so the negative button is hidden just
            // there.
            button.visibility = if (position > 1) View.INVISIBLE else View.VISIBLE
            if (position == 2) {
                owner.scrolledToEnd = true
            }
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }
}
