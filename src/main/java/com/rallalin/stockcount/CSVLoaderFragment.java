/*
 * Imports a product master list from a CSV file on a background AsyncTask and reports to the
 * hosting activity through TaskCallbacks. load starts a LoaderTask, which reads the file twice.
 * The first pass counts lines to set the progress maximum; the second checks the header, validates
 * each row, inserts accepted rows through the DBHelper's master data service and publishes
 * progress. The task's callbacks forward to whatever activity is attached at that moment, and
 * onPostExecute or onCancelled returns the fragment to the stopped state so another load can
 * start. Because the fragment is retained, a running task survives activity recreation.
 */
package com.rallalin.stockcount;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.rallalin.stockcount.model.MasterData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class CSVLoaderFragment extends Fragment {

    /**
     * Implemented by the host activity; calls arrive on the main thread from the task's UI-side
     * callbacks, and onPostExecute receives the task's messages and its accepted rows.
     */
    public interface TaskCallbacks {
        void onPreExecute();

        void onProgressUpdate(ProgressMessage percent);

        void onCancelled();

        void onPostExecute(boolean result, List<String> msg, List<MasterData> list);
    }

    /**
     * Set in onAttach and cleared in onDetach; while it is null, for example during a
     * configuration change, progress and results from the task are dropped, not queued.
     */
    private TaskCallbacks mCallbacks;
    private LoaderTask task;
    private DBHelper helper;
    private MyApplication app;
    public final int STATE_RUN = 0;
    public final int STATE_STOP = 1;
    /**
     * Guards against two concurrent imports: load sets STATE_RUN, and only the task's
     * onPostExecute or onCancelled sets it back.
     */
    private int state = STATE_STOP;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement TaskCallbacks, otherwise this cast throws
        // ClassCastException.
        mCallbacks = (TaskCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
        // helper and app are fetched once here; a retained instance does not run onCreate again
        // when the activity is recreated.
        helper = DBHelper.getInstance(getActivity());
        app = (MyApplication) getActivity().getApplication();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Returns false and does nothing while an import is running; the filename reaches
     * doInBackground as params[0].
     */
    public boolean load(String filename) {
        if (state == STATE_STOP) {
            task = new LoaderTask();
            task.execute(filename);
            state = STATE_RUN;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Interrupts a running task. doInBackground also checks isCancelled after each inserted row,
     * and AsyncTask then calls onCancelled instead of onPostExecute, so the collected messages and
     * list are not handed to the activity.
     */
    public void cancel() {
        if (task != null) {
            task.cancel(true);
        }
    }

    private class LoaderTask extends AsyncTask<String, ProgressMessage, Boolean> {

        /**
         * Each load creates a new LoaderTask, so list and msg start empty for every import.
         */
        private List<MasterData> list = new ArrayList<MasterData>();
        private List<String> msg = new ArrayList<String>();

        /**
         * Removes every U+FEFF in the string, not only a leading one; used only on the first
         * header field, where a UTF-8 BOM would otherwise stop "Barcode" from matching.
         */
        private String removeUTF8BOM(String s) {
            if (s.startsWith("\uFEFF")) {
                s = s.replace("\uFEFF", "");
            }
            return s;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            MasterData masterData;

            String filename = params[0];
            File file = new File(filename);

            BufferedReader br = null;
            // check and count lines
            int lineCount = 0;
            boolean errorOnLoad = false;
            try {
                // This pass only counts lines so progress can use the total as its maximum; the
                // reader is reopened for the parsing pass.
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String line = "";
                while ((line = br.readLine()) != null) {
                    lineCount = lineCount + 1;
                }
            } catch (FileNotFoundException e) {
                Log.e(getClass().getSimpleName(), "file not found", e);
                msg.add(app.getResources().getString(R.string.error_filenotfound));
                errorOnLoad = true;
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "io error", e);
                msg.add(app.getResources().getString(R.string.error_import_io));
                errorOnLoad = true;
            } finally {
                try {
                    br.close();
                } catch (Exception ex) {
                }
            }
            if (errorOnLoad) {
                return false;
            }

            Log.d(getClass().getSimpleName(), "Total lines: " + lineCount);
            // A file holding only the header line passes this check and ends with the success
            // message.
            if (lineCount == 0) {
                Log.d(getClass().getSimpleName(), "zero lines");
                msg.add(app.getResources().getString(R.string.error_import_emptyfile));
                return false;
            }

            try {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

                String line = "";
                // read lines
                int lineNo = 0;
                boolean errorFlag = false;
                List<String> itemCodeList = new ArrayList<String>();
                List<String> descriptionList = new ArrayList<String>();
                while ((line = br.readLine()) != null) {
                    lineNo = lineNo + 1;
                    // Comma is tried first, then semicolon; a line must give exactly 3 fields.
                    // A comma inside a quoted name does not split it. String.split drops
                    // trailing empty fields, so "123,Name," gives 2 and is rejected.
                    String[] arrayLine = line.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
                    // Header fields are compared case-insensitively, so "barcode;productname;uom"
                    // is accepted too; a bad header breaks out with errorFlag set, so no row is
                    // imported.
                    if (lineNo == 1) {
                        // first line, check header, must be "Barcode,ProductName,UoM"
                        if (arrayLine.length != 3) {
                            arrayLine = line.split(";");
                            if (arrayLine.length != 3) {
                                StringBuffer sb = new StringBuffer();
                                sb.append(app.getResources().getString(R.string.csv_invalid_header) + "\n");
                                msg.add(sb.toString());
                                errorFlag = true;
                                break;
                            }
                        }
                        if (!"Barcode".equalsIgnoreCase(removeUTF8BOM(arrayLine[0])) || !"ProductName".equalsIgnoreCase(arrayLine[1]) || !"UoM".equalsIgnoreCase(arrayLine[2])) {
                            StringBuffer sb = new StringBuffer();
                            sb.append(app.getResources().getString(R.string.csv_invalid_header) + "\n");
                            msg.add(sb.toString());
                            errorFlag = true;
                            break;
                        }
                        // we have valid header, now we can import normally..
                        continue;
                    }

                    // After the first rejected line, parsing goes on to collect further errors and
                    // stops once msg holds 101 entries.
                    if (errorFlag) {
                        // stop after more than 100 messages
                        if (msg.size() > 100)
                            break;
                    }
                    // data
                    if (arrayLine.length != 3) {
                        // The semicolon split ignores quotes, so a semicolon inside a product name
                        // changes the field count.
                        arrayLine = line.split(";");
                        if (arrayLine.length != 3) {
                            StringBuffer sb = new StringBuffer();
                            sb.append(app.getResources().getString(R.string.error_import_invalidformat) + "\n").append(app.getResources().getString(R.string.error_import_lineno) + " " + lineNo + "\n").append(line);
                            msg.add(sb.toString());
                            errorFlag = true;
                            continue;
                        }
                    }
                    String barcode = arrayLine[0];
                    String productName = arrayLine[1];
                    String uom = arrayLine[2];

                    // Blank or whitespace-only barcodes are never added to itemCodeList, so rows
                    // without a barcode never count as barcode duplicates. The raw field is
                    // compared, so "123" and " 123" differ.
                    if (itemCodeList.contains(barcode)) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(app.getResources().getString(R.string.error_import_duplicate_itemcode, barcode) + "\n").append(app.getResources().getString(R.string.error_import_lineno) + " " + lineNo + "\n").append(line);
                        msg.add(sb.toString());
                        errorFlag = true;
                        continue;
                    } else {
                        if (!(barcode == null || barcode.trim().isEmpty())) {
                            itemCodeList.add(barcode);
                        }
                    }
                    // A repeated product name is rejected only when the barcode is empty: after
                    // "A,Milk,pcs", the line ",Milk,pcs" is rejected but "B,Milk,pcs" is accepted.
                    // Names are compared before convert, so quoted and unquoted forms differ.
                    if (descriptionList.contains(productName)) {
                        // at least barcode also null
                        if (barcode == null || barcode.isEmpty()) {
                            StringBuffer sb = new StringBuffer();
                            sb.append(app.getResources().getString(R.string.error_import_duplicate_description, productName) + "\n").append(app.getResources().getString(R.string.error_import_lineno) + " " + lineNo + "\n").append(line);
                            msg.add(sb.toString());
                            errorFlag = true;
                            continue;
                        }
                    } else {
                        if (!(productName == null || productName.trim().isEmpty())) {
                            descriptionList.add(productName);
                        }
                    }
                    masterData = new MasterData();
                    masterData.setBarCode(barcode);
                    masterData.setProductName(convert(productName));
                    masterData.setUom(uom);
                    list.add(masterData);
                    // Each accepted row is inserted as soon as it is read, so rows inserted before
                    // a later rejected line, a cancellation or a read error are not undone here,
                    // even though the task then returns false.
                    helper.masterDataService.insertMasterData(masterData);

                    // update progress
                    ProgressMessage progress = new ProgressMessage();
                    progress.setMax(lineCount);
                    progress.setProgress(lineNo);
                    // The message is the raw name field, still carrying any surrounding quotes.
                    progress.setMessage(arrayLine[1]);
                    publishProgress(progress);

                    if (isCancelled()) {
                        break;
                    }
                }

                // lineNo includes the header line, so a header plus three data rows reports 4. If
                // the loop stopped through cancellation, this result is not delivered because
                // onCancelled runs instead.
                if (!errorFlag) {
                    msg.add(app.getResources().getString(R.string.success_import, String.valueOf(lineNo)));
                    return true;
                }
            } catch (FileNotFoundException e) {
                Log.e(getClass().getSimpleName(), "file not found", e);
                msg.add(app.getResources().getString(R.string.error_filenotfound));
            } catch (IOException e) {
                Log.e(getClass().getSimpleName(), "io error", e);
                msg.add(app.getResources().getString(R.string.error_import_io));
            } finally {
                try {
                    br.close();
                } catch (Exception ex) {
                }
            }

            return false;
        }

        /**
         * Unwraps a CSV-quoted name and turns doubled quotes into single ones, so the field "12""
         * pipe" with its outer quotes becomes 12" pipe. A name that does not both start and end
         * with a quote is returned unchanged.
         */
        private String convert(String productName) {
            if (productName.startsWith("\"") && productName.endsWith("\"")) {
                productName = productName.substring(1, productName.length() - 1);
                if (productName.contains("\"\"")) {
                    productName = productName.replace("\"\"", "\"");
                }
            }
            return productName;
        }

        @Override
        protected void onProgressUpdate(ProgressMessage... percent) {
            if (mCallbacks != null) {
                mCallbacks.onProgressUpdate(percent[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mCallbacks != null) {
                mCallbacks.onPostExecute(result, msg, list);
            }
            // State is reset after notifying, so the next load can start even if no activity was
            // attached to receive this result.
            state = STATE_STOP;
        }

        @Override
        protected void onPreExecute() {
            if (mCallbacks != null) {
                mCallbacks.onPreExecute();
            }
        }

        @Override
        protected void onCancelled() {
            if (mCallbacks != null) {
                mCallbacks.onCancelled();
            }
            // Cancellation also resets state, so load can be called again afterwards.
            state = STATE_STOP;
        }

    }

}
