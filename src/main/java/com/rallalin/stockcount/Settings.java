/*
 * Holds the amount and quantity decimal digit counts as a process-wide singleton, both starting at
 * 0. initInstance must run before getInstance, which otherwise returns null, and repeated calls
 * keep the existing instance.
 */
package com.rallalin.stockcount;

public class Settings {
    private static Settings instance;

    private int amountDecimalDigit = 0;

    private int quantityDecimalDigit = 0;

    public static void initInstance() {
        if (instance == null) {
            instance = new Settings();
        }
    }

    public static Settings getInstance() {
        return instance;
    }

    public int getAmountDecimalDigit() {
        return amountDecimalDigit;
    }

    public void setAmountDecimalDigit(int amountDecimalDigit) {
        this.amountDecimalDigit = amountDecimalDigit;
    }

    public int getQuantityDecimalDigit() {
        return quantityDecimalDigit;
    }

    public void setQuantityDecimalDigit(int quantityDecimalDigit) {
        this.quantityDecimalDigit = quantityDecimalDigit;
    }
}
