/*
 * Hosts the settings screen: a toolbar with up navigation, a preference fragment loaded from the
 * preferences XML, and footer images that open an information URL and log a click event. The
 * fragment gives each leaf preference a summary taken from a string resource named
 * "setting_summary_" plus its key, with the current value appended for text and decimal-digit
 * preferences. While the fragment is resumed it listens for preference changes and pushes new
 * values into MyApplication and the Settings singleton: digit counts become DecimalFormat
 * instances and boolean flags update the app. The export option and the use-cost option are
 * linked, so export being on keeps use cost checked.
 */
package com.rallalin.stockcount;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.rallalin.stockcount.settings.DecimalDigitPreference;

import java.text.DecimalFormat;

/**
 * Implements FooterImpl, whose footerClick wires the footer images shared by this screen's layout.
 */
public class SettingActivity extends AppCompatActivity implements FooterImpl {

    /**
     * Analytics instance created in onCreate and used by the footer click listeners to log banner
     * clicks.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Toolbar toolbar = findViewById(R.id.toolbar_);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // On recreation the fragment manager restores the existing fragment itself, so adding
        // another here would stack two copies in the container.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }

        // Must run after setContentView, because it looks up the footer image views in the
        // inflated layout.
        footerClick();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * Preference fragment that keeps summaries and application settings in sync.
     */
    public static class PlaceholderFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        /**
         * Set in onCreate and used by the change listener to store new formats and flags on the
         * application object.
         */
        MyApplication app = null;

        @Override
        public void onResume() {
            super.onResume();
            Log.d(getClass().getName(), "registering sharedPreference listener");
            // Registered in onResume and removed in onPause, so values are pushed to the app only
            // while the screen is visible; changes made while paused do not reach the app through
            // this listener.
            getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.d(getClass().getName(), "unregistering sharedPreference listener");
            getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The preference hierarchy must be loaded before initSummary walks
            // getPreferenceScreen().
            addPreferencesFromResource(R.xml.preferences);
            this.app = (MyApplication) getActivity().getApplication();

            initSummary(getPreferenceScreen());
        }

        /**
         * Walks the preference tree depth-first: groups such as the screen and categories recurse
         * into their children, and only leaf preferences get a summary.
         */
        private void initSummary(Preference p) {
            if (p instanceof PreferenceGroup) {
                PreferenceGroup pGrp = (PreferenceGroup) p;
                for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                    initSummary(pGrp.getPreference(i));
                }
            } else {
                updatePrefSummary(p);
            }

        }

        private void updatePrefSummary(Preference p) {
            Log.d(getClass().getName(), "updatePrefSummary");
            String pkgName = getActivity().getPackageName();
            String identifierName = "setting_summary_" + p.getKey();
            // getIdentifier returns 0 when no string resource with that name exists, for example
            // when a key has no matching "setting_summary_" entry.
            int identifier = getResources().getIdentifier(identifierName, "string", pkgName);
            if (identifier != 0) {
                String summary = getString(identifier);
                if (p instanceof EditTextPreference) {
                    EditTextPreference editTextPref = (EditTextPreference) p;
                    if (editTextPref.getText().isEmpty()) {
                        p.setSummary(summary);
                    } else {
                        // For a base summary "Digits" and stored text "2", the summary becomes
                        // "Digits (2)"; an empty text shows only the base summary.
                        p.setSummary(summary + " (" + editTextPref.getText() + ")");
                    }

                }

                if (p instanceof DecimalDigitPreference) {
                    Log.d(getClass().getName(), "UpdatePrefSummary");
                    // The value is read from shared preferences by key; a decimal-digit preference
                    // whose key matches neither constant shows "(0)".
                    String decimalPoint = "0";
                    if (p.getKey().equalsIgnoreCase(Constant.AMOUNT_DECIMAL_POINT)) {
                        decimalPoint = getPreferenceScreen().getSharedPreferences().getString(Constant.AMOUNT_DECIMAL_POINT, "0");
                        Log.d(getClass().getName(), "Amount Decimal Point" + decimalPoint);
                    } else if (p.getKey().equalsIgnoreCase(Constant.QTY_DECIMAL_POINT)) {
                        decimalPoint = getPreferenceScreen().getSharedPreferences().getString(Constant.QTY_DECIMAL_POINT, "0");
                        Log.d(getClass().getName(), "Amount Decimal Point" + decimalPoint);
                    }
                    p.setSummary(summary + " (" + decimalPoint + ")");
                }
            } else {
                // A missing resource is only logged and leaves the preference's summary unchanged.
                Log.e(getClass().getName(), "String identifier not found: " + identifierName);
            }
        }

        /**
         * Runs for every stored change while registered. The whole update, including the app
         * settings, sits under the resource check, so a key with no "setting_summary_" string
         * changes nothing in the app.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                              String key) {
            Log.v(getClass().getName(), "onSharedPreferenceChanged");
            Log.v(getClass().getName(), "shared preference key: " + key);

            String pkgName = getActivity().getPackageName();
            String identifierName = "setting_summary_" + key;
            int identifier = getResources().getIdentifier(identifierName, "string", pkgName);
            if (identifier != 0) {
                String summary = getString(identifier);

                if (Constant.AMOUNT_DECIMAL_POINT.equals(key)) {
                    // Stays 0 when the stored value is not a String (ClassCastException) or not an
                    // integer (NumberFormatException), so bad input yields zero decimal digits.
                    Long decimalDigit = 0L;
                    try {
                        final String decimalDigitRaw = getPreferenceManager().getSharedPreferences().getString(Constant.AMOUNT_DECIMAL_POINT, "0");
                        if (decimalDigitRaw == null || decimalDigitRaw.trim().isEmpty()) {
                            // A blank value is written back as "0" so the stored setting is always
                            // a parsable number afterwards.
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(Constant.AMOUNT_DECIMAL_POINT, "0").apply();
                            decimalDigit = Long.parseLong("0");
                        } else {
                            decimalDigit = Long.parseLong(decimalDigitRaw);
                        }
                    } catch (ClassCastException ex1) {
                        Log.e(getClass().getName(), "casting error");
                    } catch (NumberFormatException ex) {
                        Log.e(getClass().getName(), "parse error");
                    }

                    // Needs Settings.initInstance() to have run first, since getInstance() returns
                    // null until then.
                    Settings.getInstance().setAmountDecimalDigit(decimalDigit.intValue());

                    // Minimum and maximum fraction digits are both set, so the count is fixed;
                    // with 2 digits, 1234.5 formats as "1,234.50" in a locale using comma
                    // grouping, while the copy without grouping gives "1234.50".
                    DecimalFormat decimalFormat = new DecimalFormat();
                    decimalFormat.setMaximumFractionDigits(decimalDigit.intValue());
                    decimalFormat.setMinimumFractionDigits(decimalDigit.intValue());
                    app.setMoneyFormat(decimalFormat);

                    DecimalFormat decimalFormatWithoutSeparator = new DecimalFormat();
                    decimalFormatWithoutSeparator.setMaximumFractionDigits(decimalDigit.intValue());
                    decimalFormatWithoutSeparator.setMinimumFractionDigits(decimalDigit.intValue());
                    decimalFormatWithoutSeparator.setGroupingUsed(false);
                    app.setMoneyFormatWithoutSeparator(decimalFormatWithoutSeparator);

                    // The changed key must belong to a preference on this screen; the summary
                    // shows the parsed digit count, not the raw text.
                    Preference preference = findPreference(key);
                    preference.setSummary(summary + " (" + decimalDigit + ")");
                }

                // Same flow as the amount branch, but feeding the quantity digit count and the
                // quantity formats.
                if (Constant.QTY_DECIMAL_POINT.equals(key)) {
                    Long decimalDigit = 0L;
                    try {
                        final String decimalDigitRaw = getPreferenceManager().getSharedPreferences().getString(Constant.QTY_DECIMAL_POINT, "0");
                        if (decimalDigitRaw == null || decimalDigitRaw.trim().isEmpty()) {
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString(Constant.QTY_DECIMAL_POINT, "0").apply();
                            decimalDigit = Long.parseLong("0");
                        } else {
                            decimalDigit = Long.parseLong(decimalDigitRaw);
                        }
                    } catch (ClassCastException ex1) {
                        Log.e(getClass().getName(), "casting error");
                    } catch (NumberFormatException ex) {
                        Log.e(getClass().getName(), "parse error");
                    }

                    Settings.getInstance().setQuantityDecimalDigit(decimalDigit.intValue());

                    DecimalFormat decimalFormat = new DecimalFormat();
                    decimalFormat.setMaximumFractionDigits(decimalDigit.intValue());
                    decimalFormat.setMinimumFractionDigits(decimalDigit.intValue());
                    app.setQuantityFormat(decimalFormat);

                    DecimalFormat decimalFormatWithoutSeparator = new DecimalFormat();
                    decimalFormatWithoutSeparator.setMaximumFractionDigits(decimalDigit.intValue());
                    decimalFormatWithoutSeparator.setMinimumFractionDigits(decimalDigit.intValue());
                    decimalFormatWithoutSeparator.setGroupingUsed(false);
                    app.setQuantityFormatWithoutSeparator(decimalFormatWithoutSeparator);

                    Preference preference = findPreference(key);
                    preference.setSummary(summary + " (" + decimalDigit + ")");
                }

                if (Constant.SHOW_SELLLINGPRICE.equals(key)) {
                    Log.v(getClass().getName(), "Show Selling Price setting changed!");
                    // A missing value counts as true, matching the default of showing the selling
                    // price.
                    boolean showSellingPrice = getPreferenceManager().getSharedPreferences().getBoolean(key, true);
                    app.setShowSellingPrice(showSellingPrice);
                }

                if (Constant.USE_COST.equals(key)) {
                    Log.v(getClass().getName(), "Use Cost setting changed!");
                    boolean useCost = getPreferenceManager().getSharedPreferences().getBoolean(key, false);
                    app.setUseCost(useCost);

                    // Export requires use cost: if the user unchecks use cost while export is on,
                    // a toast explains this and the box is re-checked. The checkbox persists that
                    // value, which fires this listener again with use cost true.
                    if (app.isExportIREAP() && !app.isUseCost()) {
                        Toast.makeText(getActivity(), getString(R.string.setting_set_export_first), Toast.LENGTH_SHORT).show();
                        ((CheckBoxPreference) findPreference(Constant.USE_COST)).setChecked(true);
                    }
                }

                if (Constant.EXPORT_IREAP.equals(key)) {
                    Log.v(getClass().getName(), "Export IREAP setting changed!");
                    boolean exportIREAP = getPreferenceManager().getSharedPreferences().getBoolean(key, false);
                    app.setExportIREAP(exportIREAP);

                    // Turning export on checks use cost; the persisted change re-enters this
                    // listener through the USE_COST branch, which updates the app.
                    if (exportIREAP) {
                        ((CheckBoxPreference) findPreference(Constant.USE_COST)).setChecked(true);
                    }
                }

            } else {
                Log.e(getClass().getName(), "String identifier not found: " + identifierName);
            }
        }

        /**
         * Shows a dialog with the given title and message and a single OK button that only
         * dismisses it, logging the message under the caller's tag.
         */
        private void alert(String tag, String title, String message) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNeutralButton(R.string.ok, null);
            Log.d(tag, "Showing alert dialog: " + message);
            builder.create().show();
        }
    }

    /**
     * Both images open the same URL resource and differ only in the image_name sent with the
     * "click_banner" analytics event.
     */
    @Override
    public void footerClick() {
        ImageView imgStem = findViewById(R.id.img_stem);
        imgStem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An exception such as no app being able to handle the URL is logged. The
                // analytics event is only sent after startActivity succeeds.
                try {
                    String url = getResources().getString(R.string.moreInformationURL);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                    Bundle params = new Bundle();
                    params.putString("image_name", "Example Vendor Co.");
                    mFirebaseAnalytics.logEvent("click_banner", params);
                } catch (Exception e) {
                    // String.valueOf makes a null exception message log as the text "null".
                    Log.e(SettingActivity.this.getClass().getName(), String.valueOf(e.getMessage()));
                }
            }
        });

        ImageView imgSAP = findViewById(R.id.img_sap);
        imgSAP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String url = getResources().getString(R.string.moreInformationURL);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);

                    Bundle params = new Bundle();
                    params.putString("image_name", "SAP");
                    mFirebaseAnalytics.logEvent("click_banner", params);
                } catch (Exception e) {
                    Log.e(SettingActivity.this.getClass().getName(), String.valueOf(e.getMessage()));
                }
            }
        });
    }

}
