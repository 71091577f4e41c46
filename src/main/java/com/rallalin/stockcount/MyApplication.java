/*
 * Holds process-wide state shared between activities: the count header being worked on, the detail
 * position and category, four number formats and three feature flags. onCreate runs before any
 * activity; it sets up Firebase and Settings, then reads decimal-digit and flag preferences to
 * build the formats and set the flags, and finally starts an asynchronous Remote Config fetch. The
 * parse methods and the format getters depend on those formats, so they work only after onCreate
 * has run. Preferences are read once per process, so a later change takes effect only through the
 * setters or a restart.
 */
package com.rallalin.stockcount;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.rallalin.stockcount.model.Category;
import com.rallalin.stockcount.model.CountHeader;

import java.text.DecimalFormat;
import java.text.ParseException;

public class MyApplication extends MultiDexApplication {

    private static final String LOG_TAG = "MyApplication";

    private CountHeader currentHeader; //used for working count header across activity
    private int countDetailPosition; //used for working counting detail position
    /**
     * The two formats with a separator group digits for display, while the two without it give
     * plain digits, for example 1234.50 instead of 1,234.50.
     */
    private DecimalFormat moneyFormat, quantityFormat, moneyFormatWithoutSeparator, quantityFormatWithoutSeparator; //used for decimal point format
    private boolean useCost; //to use cost on master data
    private boolean exportIREAP; //to export the csv according IREAP format
    /**
     * Loaded in onCreate and true unless a stored preference says otherwise.
     */
    private boolean showSellingPrice;
    private Category currentCategory; //current category for master data

    public int getCountDetailPosition() {
        return countDetailPosition;
    }

    public void setCountDetailPosition(int countDetailPosition) {
        this.countDetailPosition = countDetailPosition;
    }

    public CountHeader getCurrentHeader() {
        return currentHeader;
    }

    public void setCurrentHeader(CountHeader currentHeader) {
        this.currentHeader = currentHeader;
    }

    public DecimalFormat getMoneyFormat() {
        return moneyFormat;
    }

    public void setMoneyFormat(DecimalFormat moneyFormat) {
        this.moneyFormat = moneyFormat;
    }

    public DecimalFormat getMoneyFormatWithoutSeparator() {
        return moneyFormatWithoutSeparator;
    }

    public void setMoneyFormatWithoutSeparator(DecimalFormat moneyFormatWithoutSeparator) {
        this.moneyFormatWithoutSeparator = moneyFormatWithoutSeparator;
    }

    public DecimalFormat getQuantityFormat() {
        return quantityFormat;
    }

    public void setQuantityFormat(DecimalFormat quantityFormat) {
        this.quantityFormat = quantityFormat;
    }

    public DecimalFormat getQuantityFormatWithoutSeparator() {
        return quantityFormatWithoutSeparator;
    }

    public void setQuantityFormatWithoutSeparator(DecimalFormat quantityFormatWithoutSeparator) {
        this.quantityFormatWithoutSeparator = quantityFormatWithoutSeparator;
    }

    /**
     * Tries the quantity format first, then plain Double.parseDouble, and turns a double failure
     * into a generic Exception. In a locale that groups with commas, "1,234" parses to 1234 on the
     * first try, while "abc" fails both and throws. NumberFormat.parse reads only a leading
     * number, so "12kg" yields 12 without reaching the fallback.
     */
    public double parseQuantity(String quantity) throws Exception{
        double value = 0;
        try {
            value = this.getQuantityFormat().parse(quantity).doubleValue();
        } catch (ParseException ep) {
            Log.e(getClass().getName(), "double parse error: " + quantity);
            try {
                value = Double.parseDouble(quantity);
            } catch (NumberFormatException e){
                Log.e(getClass().getName(), "local double parse error: " + quantity);
                throw new Exception("Failed parsing text to quantity, text: " + quantity);
            }
        }
        return value;
    }

    /**
     * Works exactly like parseQuantity, but the first attempt uses the money format built from the
     * amount-digit preference.
     */
    public double parseSellingPrice(String sellingPrice) throws Exception {
        double value = 0;
        try {
            value = this.getMoneyFormat().parse(sellingPrice).doubleValue();
        } catch (ParseException ep){
            Log.e(getClass().getName(), "double parse error: " + sellingPrice);
            try {
                value = Double.parseDouble(sellingPrice);
            } catch (NumberFormatException e){
                Log.e(getClass().getName(), "local double parse error: " + sellingPrice);
                throw new Exception("Failed parsing text to quantity, text: " + sellingPrice);
            }
        }
        return value;
    }

    //selling price
    public boolean isShowSellingPrice() {
        return showSellingPrice;
    }
    public void setShowSellingPrice(boolean showSellingPrice) {
        this.showSellingPrice = showSellingPrice;
    }

    //for usage of cost on master data
    public boolean isUseCost() {
        return useCost;
    }

    public void setUseCost(boolean useCost) {
        this.useCost = useCost;
    }

    //export into CSV according IREAP format
    public boolean isExportIREAP() {
        return exportIREAP;
    }

    public void setExportIREAP(boolean exportIREAP) {
        this.exportIREAP = exportIREAP;
    }

    //return category
    public Category getCurrentCategory() {
        return currentCategory;
    }

    //set category
    public void setCurrentCategory(Category currentCategory) {
        this.currentCategory = currentCategory;
    }

    //initialize after the application is created
    @Override
    public void onCreate() {
        super.onCreate();
        // On a device FirebaseInitProvider has done this already; a host that runs no provider
        // first (Robolectric) needs it before Remote Config is read below.
        FirebaseApp.initializeApp(this);

        //create instance of setting
        Settings.initInstance();

        //calling preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        //setting the amount format from preference
        Long amountDecimalPoint = 0L;
        // Digit counts are stored as text; an empty value is rewritten as "0" and saved back, so
        // the next launch finds a number. A value stored under another type makes getString throw
        // ClassCastException, and non-numeric text throws NumberFormatException; both are logged
        // and leave the count at 0.
        try {
            if(preferences.contains(Constant.AMOUNT_DECIMAL_POINT)){
                String text = preferences.getString(Constant.AMOUNT_DECIMAL_POINT, "0");
                if(text == null || text.isEmpty()){
                    text = "0";
                    preferences.edit().putString(Constant.AMOUNT_DECIMAL_POINT, text).apply();
                }
                amountDecimalPoint = Long.parseLong(text);
            }
        } catch (ClassCastException ce){
            Log.e(getClass().getName(), "casting error");
        } catch (NumberFormatException ne){
            Log.e(getClass().getName(), "parse error");
        }
        // Settings gets the same digit count that the formats below use, which is 0 when the
        // preference is missing or unreadable.
        Settings.getInstance().setAmountDecimalDigit(amountDecimalPoint.intValue());
        //fraction digits from preference
        DecimalFormat moneyFormat = new DecimalFormat();
        // Equal minimum and maximum fix the fraction length: with 2, 1234.5 formats as 1,234.50 in
        // a comma-grouping locale, and with 0 the fraction is dropped, so 2.5 becomes 2 under the
        // default half-even rounding.
        moneyFormat.setMaximumFractionDigits(amountDecimalPoint.intValue());
        moneyFormat.setMinimumFractionDigits(amountDecimalPoint.intValue());
        this.setMoneyFormat(moneyFormat);

        DecimalFormat moneyFormatWithoutSeparator = new DecimalFormat();
        moneyFormatWithoutSeparator.setMaximumFractionDigits(amountDecimalPoint.intValue());
        moneyFormatWithoutSeparator.setMinimumFractionDigits(amountDecimalPoint.intValue());
        // With grouping off, the same value with 2 digits formats as 1234.50.
        moneyFormatWithoutSeparator.setGroupingUsed(false);
        this.setMoneyFormatWithoutSeparator(moneyFormatWithoutSeparator);

        //setting the quantity format from preference
        Long quantityDecimalPoint = 0L;
        // The quantity digit count follows the same reading and fallback rules as the amount
        // digits above, using its own key.
        try {
            if(preferences.contains(Constant.QTY_DECIMAL_POINT)){
                String text = preferences.getString(Constant.QTY_DECIMAL_POINT, "0");
                if(text == null || text.isEmpty()){
                    text = "0";
                    preferences.edit().putString(Constant.QTY_DECIMAL_POINT, text).apply();
                }
                quantityDecimalPoint = Long.parseLong(text);
            }
        } catch (ClassCastException ce){
            Log.e(getClass().getName(), "casting error");
        } catch (NumberFormatException ne){
            Log.e(getClass().getName(), "parse error");
        }
        Settings.getInstance().setQuantityDecimalDigit(quantityDecimalPoint.intValue());
        //fraction digits from preference
        DecimalFormat quantityFormat = new DecimalFormat();
        // With 0 quantity digits, 3.7 displays as 4, so counts shown through this format are whole
        // numbers.
        quantityFormat.setMaximumFractionDigits(quantityDecimalPoint.intValue());
        quantityFormat.setMinimumFractionDigits(quantityDecimalPoint.intValue());
        this.setQuantityFormat(quantityFormat);

        DecimalFormat quantityFormatWithoutSeparator = new DecimalFormat();
        quantityFormatWithoutSeparator.setMaximumFractionDigits(quantityDecimalPoint.intValue());
        quantityFormatWithoutSeparator.setMinimumFractionDigits(quantityDecimalPoint.intValue());
        quantityFormatWithoutSeparator.setGroupingUsed(false);
        this.setQuantityFormatWithoutSeparator(quantityFormatWithoutSeparator);

        //selling price, true as default
        boolean showSellingPrice = true;
        // A missing key keeps the default; contains only decides whether the stored value is read
        // at all.
        if(preferences.contains(Constant.SHOW_SELLLINGPRICE)){
            showSellingPrice = preferences.getBoolean(Constant.SHOW_SELLLINGPRICE, true);
        }
        this.setShowSellingPrice(showSellingPrice);

        //set cost, false as default
        boolean useCost = false;
        if(preferences.contains(Constant.USE_COST)){
            useCost = preferences.getBoolean(Constant.USE_COST, false);
        }
        this.setUseCost(useCost);

        //setting exportIREAP, false as default
        boolean exportIREAP = false;
        if(preferences.contains(Constant.EXPORT_IREAP)){
            exportIREAP = preferences.getBoolean(Constant.EXPORT_IREAP, false);
        }
        this.setExportIREAP(exportIREAP);

        final FirebaseRemoteConfig firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // The settings allow a fetch at most every 120 seconds, but fetch(60) passes its own
        // 60-second interval, which applies to this call.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(120)
                .build();
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        firebaseRemoteConfig.fetch(60).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // Fetched values stay inactive until activate is called; a failed fetch is only
                // skipped, so the defaults from remote_config_defaults or values activated earlier
                // stay in effect.
                if(task.isSuccessful()){
                    Log.d(LOG_TAG, "remote config is fetched.");
                    firebaseRemoteConfig.activate();
                }
            }
        });
    }
}
