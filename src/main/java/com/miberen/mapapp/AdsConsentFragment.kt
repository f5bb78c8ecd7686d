package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import ads.AdStrings

/**
 * Fragment that lets the user choose whether personalized ads may be shown.
 */
class AdsConsentFragment : Fragment() {


    private fun updateAdConsent(ctx: Context, showPersonalizedAds: Boolean) {
        val mapSettings = MapSettings.getSpecifics(ctx)
        val adController = mapSettings.getAdController(ctx)
        PreferenceManager.getDefaultSharedPreferences(ctx)
    }

    private fun getAdProviderName(ctx: Context): String {
        return MapSettings.getSpecifics(ctx).getAdController(ctx)?.getProviderName(ctx) ?: "AdProxy"
    }

    private fun updateConsentLabel(tv: TextView, isChecked: Boolean) {
        tv.setText(if (isChecked) AdStrings.personalizedAdsOn else AdStrings.personalizedAdsOff)
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * This is optional, and non-graphical fragments can return null (which
     * is the default implementation).  This will be called between onCreate(Bundle)
     * and onActivityCreated(Bundle).
     * <p/>
     * <p>If you return a View from here, you will later be called in
     * onDestroyView() when the view is being released.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_ads_consent, container, false)
        val ctx = requireContext()  // Use requireContext() as context will not be null

        val adProviderName = getAdProviderName(ctx)
        val tvWarn = view.findViewById<TextView>(R.id.warning_txt)
        tvWarn.text = getString(AdStrings.consentWarning, adProviderName)
        val tvInfo = view.findViewById<TextView>(R.id.more_info_txt)
        tvInfo.text = getString(AdStrings.consentInfo, adProviderName)

        val tvCurrentConsent = view.findViewById<TextView>(R.id.current_consent_txt)
        val switch = view.findViewById<Switch>(R.id.personalized_ads_chkbox)
        switch.setOnCheckedChangeListener { _, isChecked ->
            updateConsentLabel(tvCurrentConsent, isChecked)
            updateAdConsent(ctx, isChecked)
        }

        updateConsentLabel(tvCurrentConsent, switch.isChecked)
        updateAdConsent(ctx, switch.isChecked)

        return view
    }
}
