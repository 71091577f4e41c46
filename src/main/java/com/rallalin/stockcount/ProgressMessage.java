package com.rallalin.stockcount;

/**
 * Progress of a CSV import: the number of rows, the current row and a message about it.
 */
public class ProgressMessage {

    private int max;
    private int progress;
    private String message;

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
