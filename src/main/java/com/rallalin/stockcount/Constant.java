/*
 * Holds string keys and a topic name shared by the app, two character classes for inspector and
 * location text, and a helper that rewrites a decimal point for the device locale.
 */
package com.rallalin.stockcount;

import java.text.DecimalFormatSymbols;

public class Constant {
    public static final String SUBSCRIBE_TO_TOPIC_LANG = "topic_lang";

    public static final String QTY_DECIMAL_POINT = "quantityDecimalPoint";
    public static final String AMOUNT_DECIMAL_POINT = "amountDecimalPoint";

    /**
     * Matches any one of " * / : < > ? | } or a backslash; the quadruple backslash in Java source
     * becomes a single escaped backslash in the pattern.
     */
    public static final String inspectorRegEx = "[\"*/:<>?|}\\\\]";
    public static final String locationRegEx = "[\"*/:<>?|}\\\\]";

    public static final String USE_COST = "useCost";

    public static final String SHOW_BANNER = "ShowBanner";
    public static final String SHOW_SELLLINGPRICE = "ShowSellingPrice";
    public static final String SHOW_SCANBARCODE = "ShowScanBarcode";

    public static final String EXPORT_IREAP = "exportIREAP";
    public static final String COUNTEMAIL = "countEmail";

    public static final String DISPLAYRATE = "displayRate";

    public static final String DISPLAYSHARE = "displayShare";

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

    /**
     * Replaces every '.' with the default locale's decimal separator, e.g. "1.5" becomes "1,5"
     * where that separator is a comma; the text is returned unchanged where it is already '.'.
     */
    public static String sanitize(String s) {
        char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        if (decimalSeparator != '.') {
            return s.replace('.', decimalSeparator);
        } else {
            return s;
        }
    }
}
