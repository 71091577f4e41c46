/*
 * Imports a CSV file chosen by URI into the master-data table on a background thread, inside a
 * fragment that is retained across activity re-creation so a running import survives configuration
 * changes. load starts a LoaderTask only while state is STATE_STOP. The task parses the whole
 * stream into MasterData beans, inserts each row through DBHelper and publishes progress, then
 * delivers a result flag and a list of messages. Every callback is forwarded to whichever activity
 * is attached at that moment through TaskCallbacks, and onPostExecute and onCancelled return state
 * to STATE_STOP so another load can start.
 */
package com.rallalin.stockcount;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rallalin.stockcount.model.MasterData;
import com.univocity.parsers.common.processor.BeanListProcessor;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class CSVLoaderFragmentOpenCSV extends Fragment {

    /**
     * Kept so cancel can reach the running import; it is replaced on each accepted load call and
     * never cleared afterwards.
     */
    private LoaderTask task;
    // this is a reference to the callback in the attached activity (caller)
    private TaskCallbacks mCallbacks;

    private DBHelper helper;
    private Context mContext;
    private MyApplication app;

    /**
     * state moves between these two values to stop load from starting a second import while one is
     * still running.
     */
    public final int STATE_RUN = 0, STATE_STOP = 1;
    private int state = STATE_STOP;

    public interface TaskCallbacks {
        void onPreExecute();

        void onProgressUpdate(ProgressMessage pm);

        void onPostExecute(boolean result, List<String> log);

        void onCancelled();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement TaskCallbacks, otherwise this cast throws
        // ClassCastException on attach.
        mCallbacks = (TaskCallbacks) activity;
    }

    /*
     * This method will only be called once when the retained
     * Fragment is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retain this fragment
        setRetainInstance(true);

        // Fetched once, because a retained fragment is created only once; the application object
        // outlives any single activity, so keeping it here holds no activity.
        helper = DBHelper.getInstance(getActivity());
        app = (MyApplication) getActivity().getApplication();

    }

    /*
     * Set the callback to null so we don't accidentally leak the
     * Activity instance.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    /**
     * Returns false and does nothing while an import is running; otherwise it keeps the context
     * for its content resolver, starts the task and returns true, with onPreExecute already
     * delivered by execute before state is set.
     */
    public boolean load(Uri csvUri, Context context) {
        if (state == STATE_STOP) {
            mContext = context;
            task = new LoaderTask();
            task.execute(csvUri);
            state = STATE_RUN;
            return true;
        }
        return false;
    }

    /**
     * Cancellation is only noticed after the current row has been inserted, so rows written before
     * stay in the database; the task then ends through onCancelled instead of onPostExecute.
     */
    public void cancel() {
        if (task != null)
            task.cancel(true);
    }

    private class LoaderTask extends AsyncTask<Uri, ProgressMessage, Boolean> {

        /**
         * Messages for the user: numbered per-row insert failures, a success line, or parser or
         * file-not-found text, handed over in onPostExecute.
         */
        private List<String> msg;

        private LoaderTask() {
            msg = new ArrayList<>();
        }

        private String convert(String s) {
            if (s.startsWith("\"") && s.endsWith("\"")) {
                // remove double-quotes
                s = s.substring(1, s.length() - 1);
                // replace escaped ones
                if (s.contains("\"\"")) {
                    s = s.replace("\"\"", "\"");
                }

            }
            return s;
        }

        private String removeUTF8BOM(String s) {
            String KEY = "\uFEFF";

            if (s.startsWith(KEY)) {
                s = s.replace(KEY, "");
            }
            return s;
        }


        @Override
        protected Boolean doInBackground(Uri... csvFiles) {

            // A single instance is reused for every insert; each loop pass overwrites all four
            // fields before inserting.
            MasterData masterData = new MasterData();

            BufferedReader br = null;
            try {
                InputStream is = mContext
                        .getContentResolver().openInputStream(csvFiles[0]);
                br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
                try {
                    CsvParserSettings settings = new CsvParserSettings();

                    // The line separator and the delimiter are detected from the input, and the
                    // first row is taken as headers and not returned as a bean.
                    settings.setLineSeparatorDetectionEnabled(true);
                    settings.setDelimiterDetectionEnabled(true);
                    settings.setHeaderExtractionEnabled(true);

                    // convert each record into a MasterData bean
                    BeanListProcessor<MasterData> rowProcessor = new BeanListProcessor<>(MasterData.class);
                    settings.setProcessor(rowProcessor);

                    CsvParser parser = new CsvParser(settings);
                    // The whole file is parsed into memory before any insert starts, so progress
                    // is only published once parsing is complete.
                    parser.parse(br);

                    List<MasterData> beans = rowProcessor.getBeans();

                    boolean error = false;

                    ProgressMessage progress;

                    int max = beans.size();

                    int countInsertedRow = 0;
                    for (MasterData bean : beans) {
                        //create model for insertion
                        masterData.setBarCode(bean.getBarCode());
                        masterData.setProductName(bean.getProductName());
                        masterData.setUom(bean.getUom());
                        masterData.setPrice(bean.getPrice());

                        if (helper.masterDataService.insertMasterData(masterData) == -1) {
                            msg.add(msg.size() + 1 + ".  " + "Line : " + (countInsertedRow + 2) + ". Error inserting row : " + bean.toString());
                            error = true;
                        }

                        progress = new ProgressMessage();
                        //progress max
                        progress.setMax(max);
                        //progress current
                        progress.setProgress(countInsertedRow++);
                        //description for current
                        progress.setMessage(bean.getProductName());
                        publishProgress(progress);

                        if (isCancelled())
                            break;
                    }

                    // One failed row makes the whole result false, although the rows that did
                    // insert stay in the database.
                    if (error) {
                        //error on inserting data
                        return false;
                    } else {
                        String message = app.getResources().getString(R.string.success_import, String.valueOf(countInsertedRow));
                        msg.add(message);

                        //success
                        return true;
                    }
                } catch (Exception ex) {
                    Log.e("OpenCSV",String.valueOf(ex.getMessage()), ex);

                    // When the message contains the parser's state marker, only the text from that
                    // marker on is shown; otherwise the full message is used, and a null message
                    // becomes the text "null".
                    int pos = String.valueOf(ex.getMessage()).indexOf("Internal state when error was thrown:");
                    String message = pos >= 0
                            ? String.valueOf(ex.getMessage()).substring(pos)
                            : String.valueOf(ex.getMessage());
                    msg.add(message);

                    ex.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(ex);

                    //file found but error on csv
                    return false;

                }
            } catch (FileNotFoundException e) {
                // openInputStream throws this when the URI cannot be opened; the user gets the
                // localized file-not-found text.
                Log.e(this.getClass().getSimpleName(),"file not found", e);
                FirebaseCrashlytics.getInstance().recordException(e);

                msg.add(app.getResources().getString(R.string.error_filenotfound));

                //error in file not found
                return false;

            } finally {
                // Runs on every path; br stays null when opening failed, and a failure to close is
                // only recorded.
                try {
                    if (br != null)
                        br.close();
                } catch (Exception ex) {
                    FirebaseCrashlytics.getInstance().recordException(ex);

                }
            }
        }

        @Override
        protected void onProgressUpdate(ProgressMessage... values) {
            // Runs on the main thread; while no activity is attached (between onDetach and the
            // next onAttach) mCallbacks is null and the update is dropped, but the import keeps
            // running.
            if (mCallbacks != null) {
                mCallbacks.onProgressUpdate(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (mCallbacks != null) {
                mCallbacks.onPostExecute(result, msg);
            }
            // Reset whether or not an activity received the result, so a later load is accepted
            // either way.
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
            state = STATE_STOP;
        }
    }

}
