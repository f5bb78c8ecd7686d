/*
 * Shows the user's ad consent status and lets them reopen the consent form. onCreate requires an
 * "appId" extra and binds two text views and a button. loadConsentInfo then asks
 * ConsentInformation for the status of that id and writes the result or the error into the views.
 * The button builds a form offering personalized, non-personalized and ad-free choices. Once the
 * form loads it is shown on the UI thread, and closing it reloads the status so the views reflect
 * the new choice.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

import ads.consent.res.Ids;
import ads.consent.res.Layouts;
import kotlin.jvm.internal.Ref;

/**
 * User consent status check on GDPR.
 */
public final class ConsentStatusActivity extends AppCompatActivity {

    /**
     * Publisher id sent with each consent request; set once in onCreate and never null afterwards.
     */
    private String appId;

    private TextView tvState;
    private TextView tvLoc;

    /**
     * Loads the consent info.
     */
    private void loadConsentInfo() {
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        consentInformation.requestConsentInfoUpdate(new String[]{appId}, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // Only the three listed statuses change the label; any other value leaves the
                // previous text.
                switch (consentStatus) {
                    case NON_PERSONALIZED:
                        tvState.setText("Non Personalized");
                        break;
                    case PERSONALIZED:
                        tvState.setText("Personalized");
                        break;
                    case UNKNOWN:
                        tvState.setText("Unknown");
                        break;
                }

                // Shows whether the library judged the request to come from the EEA or from an
                // unknown location.
                tvLoc.setText("isRequestLocationInEeaOrUnknown: " + consentInformation.isRequestLocationInEeaOrUnknown());
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                tvState.setText(errorDescription);
            }
        });
    }

    private void logError(String msg) {
        Log.e("com.example.admob", msg);
    }

    private void logInfo(String msg) {
        Log.i("com.example.admob", msg);
    }

    private void showConsentForm() {
        Context ctx = this;

        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://www.your.com/privacyurl");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            String txt = e.getLocalizedMessage();
            if (txt == null) {
                txt = e.getMessage();
            }
            tvState.setText(txt);
        }

        // The holder lets the listener, created before build() returns, reach the finished form
        // when it later loads.
        final Ref.ObjectRef<ConsentForm> form = new Ref.ObjectRef<ConsentForm>();
        form.element = new ConsentForm.Builder(ctx, privacyUrl).withListener(new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded() {
                logInfo("onConsentFormLoaded");
                // show() is posted with runOnUiThread, so it runs on the main thread whatever
                // thread delivers the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        ConsentForm f = form.element;
                        if (f != null) {
                            f.show();
                        }
                    }
                });
            }

            @Override
            public void onConsentFormOpened() {
            }

            public void handleFormClosed(ConsentStatus consentStatus, boolean userPrefersAdFree) {
                loadConsentInfo();
            }

            // The chosen status and ad-free flag are not used; the status is fetched again through
            // loadConsentInfo.
            @Override
            public void onConsentFormClosed(ConsentStatus consentStatus, Boolean b1) {
                handleFormClosed(consentStatus, b1);
            }

            @Override
            public void onConsentFormError(String errorDescription) {
                logError(errorDescription);
            }
        })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build();
        // Loading happens asynchronously; the form is shown from onConsentFormLoaded, not here.
        form.element.load();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String appIdLoc = getIntent().getStringExtra("appId");
        if (appIdLoc == null) {
            // A missing appId stops the activity at once, because every consent request needs it.
            throw new IllegalStateException("No app id given !!");
        }
        appId = appIdLoc;

        setContentView(Layouts.consent_status);
        View tmp = findViewById(Ids.tv_state);
        tvState = (TextView) tmp;
        tmp = findViewById(Ids.tv_loc);
        tvLoc = (TextView) tmp;

        Button formButton = findViewById(Ids.bt_show_form);
        formButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                showConsentForm();
            }
        });

        // The status is fetched on every creation, including re-creation after a configuration
        // change.
        loadConsentInfo();
    }
}
