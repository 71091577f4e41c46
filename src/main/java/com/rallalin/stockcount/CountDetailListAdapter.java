/*
 * Backs a stock-count screen's list of counted items, where each row shows a product's barcode,
 * name, unit, optional price and cost, and an editable quantity. Rows come from a CountDetail list
 * supplied by the caller; scanBarcode adds to it, and the plus, minus, quantity dialog and product
 * dialogs change it. Each change is written at once through DBHelper's stockDetailService and then
 * reported to the host through ArrayAdapterItemCallback with the current row count. Deleting a row
 * also removes it from the CountHeader's own list, because the adapter's list may be a filtered
 * copy. The inner dialogs read and write the same list by position, so a position must still point
 * at the same row when a dialog's OK button is pressed.
 */
package com.rallalin.stockcount;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rallalin.stockcount.model.Category;
import com.rallalin.stockcount.model.CountDetail;
import com.rallalin.stockcount.model.CountHeader;
import com.rallalin.stockcount.model.MasterData;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The adapter is also its own touch listener: touches on a row or its quantity field go through
 * onTouch, which switches whether the quantity field can take focus.
 */
public class CountDetailListAdapter extends BaseAdapter implements View.OnTouchListener {
    private static final String LOG_TAG = CountDetailListAdapter.class.getName();
    /**
     * Database singleton, fetched once in the constructor; its masterDataService decides whether a
     * row is editable and which product dialog opens.
     */
    private DBHelper helper;
    /**
     * Supplies the quantity and money formats, the parsers for typed quantities and prices, and
     * the use-cost setting read by the product dialogs.
     */
    private MyApplication app;
    /**
     * The rows shown, in display order; positions passed to getView and the dialogs index straight
     * into this list, and scanned items are inserted at index 0.
     */
    private List<CountDetail> mCountDetailList;
    private LayoutInflater inflater;
    private Context mContext;
    // To play sound when read barcode is not found in database.
    private ToneGenerator toneGenerator;
    /**
     * Told after every change the user makes to a row, and after deletes, always with getCount(),
     * the number of rows left.
     */
    private ArrayAdapterItemCallback callback;
    /**
     * Scratch reference shared by all handlers; each handler assigns it from the list right before
     * using it, so no value is carried from one event to the next.
     */
    private CountDetail cd;
    /**
     * The count being edited: its id tags new rows and scopes deletes, and its list loses a row
     * whenever the adapter deletes one.
     */
    private CountHeader ch;
    /**
     * Read only in getView, so a change takes effect on the rows bound after it, for example after
     * notifyDataSetChanged.
     */
    private boolean priceVisible = false, costVisible = false;
    /**
     * Number of decimal places a typed quantity may have; loaded from shared preferences each time
     * a QuantityDialog is built and then read by that dialog's OK button.
     */
    private int digitQty = 0;

    public boolean isPriceVisible() {
        return priceVisible;
    }

    public void setPriceVisible(boolean priceVisible) {
        this.priceVisible = priceVisible;
    }

    public boolean isCostVisible() {
        return costVisible;
    }

    public void setCostVisible(boolean costVisible) {
        this.costVisible = costVisible;
    }

    /**
     * Implemented by the host screen to refresh whatever it shows from the number of rows, such as
     * a total label.
     */
    public interface ArrayAdapterItemCallback {
        void updateText(int size);
    }

    /**
     * Keeps the given list by reference rather than copying it, so the caller and this adapter see
     * the same rows and the same removals and insertions.
     */
    public CountDetailListAdapter(Context context, List<CountDetail> list,
                                  CountHeader ch, ArrayAdapterItemCallback callback, MyApplication app) {
        mCountDetailList = list;
        inflater = LayoutInflater.from(context);
        mContext = context;
        this.ch = ch;
        this.callback = callback;
        this.app = app;
        helper = DBHelper.getInstance(mContext);
    }

    @Override
    public int getCount() {
        return mCountDetailList.size();
    }

    @Override
    public Object getItem(int position) {
        return mCountDetailList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so a row's id changes when rows above it are deleted or a
        // scanned row is moved to the top.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new Holder is built on every call, even for a recycled view; it is stored as the
        // view's tag so onTouch can reach the quantity field from the row view.
        final Holder holder = new Holder();

        // A recycled view is reused as is; only a missing one is inflated, with no parent, from
        // the counting row layout.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_startcounting_layout, null);
        }
        holder.productname = convertView.findViewById(R.id.tvProductName);
        holder.barcode = convertView.findViewById(R.id.tvBarcode);
        holder.quantity = convertView.findViewById(R.id.tvQuantity);
        holder.mUom = convertView.findViewById(R.id.tvUom);
        holder.plus = convertView.findViewById(R.id.right_button_count);
        holder.min = convertView.findViewById(R.id.left_button_count);
        holder.mLinearLayout = convertView.findViewById(R.id.linear);
        holder.mLinearEdit = convertView.findViewById(R.id.linearedit);
        holder.mPrice = convertView.findViewById(R.id.price);
        holder.mEdit = convertView.findViewById(R.id.edit);
        holder.mCost = convertView.findViewById(R.id.cost);
        // A long press on the row area asks for confirmation before deleting; choosing No just
        // closes the dialog.
        holder.mLinearLayout.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                new AlertDialog.Builder(mContext)
                        .setTitle("Deleting...")
                        .setMessage("Do you really want to delete this item ?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(
                                "Yes",
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // The row is removed from the list first and then deleted
                                        // in the database by barcode within this count. The
                                        // callback gets the new row count, not a quantity total.
                                        cd = mCountDetailList.get(position);
                                        mCountDetailList.remove(position);
                                        // A filtered list is a copy, so the count's own list
                                        // loses the row too.
                                        ch.getListCountDetail().remove(cd);
                                        DBHelper
                                                .getInstance(mContext)
                                                .stockDetailService
                                                .deleteCountDetailByBarcode(
                                                        cd.getBarCode(), String.valueOf(ch.getId()));
                                        callback.updateText(getCount());
                                        notifyDataSetChanged();
                                    }

                                }).setNegativeButton("No", null).show();

                return false;
            }
        });
        // A long press on the edit area opens the same delete confirmation as the row area.
        holder.mLinearEdit.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {

                new AlertDialog.Builder(mContext)
                        .setTitle("Deleting...")
                        .setMessage("Do you really want to delete this item ?")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(
                                "Yes",
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // The row is read before the remove, since afterwards the
                                        // position would point at the next row or past the end.
                                        cd = mCountDetailList.get(position);
                                        mCountDetailList.remove(position);
                                        // A filtered list is a copy, so the count's own list
                                        // loses the row too.
                                        ch.getListCountDetail().remove(cd);
                                        DBHelper
                                                .getInstance(mContext)
                                                .stockDetailService
                                                .deleteCountDetailByBarcode(
                                                        cd.getBarCode(), String.valueOf(ch.getId()));
                                        callback.updateText(getCount());
                                        notifyDataSetChanged();
                                    }

                                }).setNegativeButton("No", null).show();

                // Consumed, so lifting the finger does not also open the edit dialog.
                return true;
            }
        });
        // A tap on the edit area opens a product dialog chosen by master data: a barcode with no
        // master record gets the fully editable ProductNameDialog, while a known barcode gets the
        // variant whose name and unit are read-only.
        holder.mLinearEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The master lookup runs again on each tap, so a master record added after the row
                // was bound picks the read-only variant on the next tap.
                if (helper.masterDataService.getMasterData(mCountDetailList
                        .get(position).getBarCode()) == null) {

                    ProductNameDialog pND = new ProductNameDialog(mContext,
                            position);
                    if (pND.getWindow() != null) {
                        pND.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.TRANSPARENT));
                    }

                    // The window attributes are copied, widened to MATCH_PARENT and applied after
                    // show(), so the dialog spans the screen width instead of using its default
                    // width.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(pND.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    pND.show();
                    pND.getWindow().setAttributes(lp);
                } else {

                    ProductNameDialogEditSellingPrice pND = new ProductNameDialogEditSellingPrice(
                            mContext, position);

                    if (pND.getWindow() != null) {
                        pND.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.TRANSPARENT));
                    }

                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(pND.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    pND.show();
                    pND.getWindow().setAttributes(lp);
                }
            }
        });

        // Adds one to the stored quantity, saves it, and updates only this row's quantity text
        // rather than rebuilding the whole list.
        holder.plus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cd = mCountDetailList.get(position);
                cd.setQuantity(cd.getQuantity() + 1);

                DBHelper.getInstance(mContext).stockDetailService
                        .updateCount(cd);
                // A quantity with a fractional part, such as 2.5, is shown through String.valueOf
                // as "2.5"; a whole number, such as 3.0, goes through the app's quantity format so
                // no ".0" appears.
                if (cd.getQuantity() % 1 != 0) {
                    holder.quantity.setText(String.valueOf(cd.getQuantity()));
                } else {

                    holder.quantity.setText(app.getQuantityFormat().format(cd.getQuantity()));
                }
                callback.updateText(getCount());

            }
        });

        // Subtracts one only while the quantity is above zero, so a quantity of 0 stays at 0 and
        // nothing is saved or reported.
        holder.min.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cd = mCountDetailList.get(position);
                if (cd.getQuantity() > 0) {
                    cd.setQuantity(cd.getQuantity() - 1);
                    DBHelper.getInstance(mContext).stockDetailService
                            .updateCount(cd);

                    if (cd.getQuantity() % 1 != 0) {
                        holder.quantity
                                .setText(String.valueOf(cd.getQuantity()));
                    } else {
                        holder.quantity.setText(app.getQuantityFormat().format(cd.getQuantity()));
                    }
                    callback.updateText(getCount());
                }

            }
        });
        // Handles the keyboard's Done action on the quantity field; other editor actions fall
        // through without saving.
        holder.quantity.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // An empty field stores 0. Text that fails to parse shows an error and stores
                    // nothing.
                    double res = 0;
                    if (holder.quantity.getText().toString().equals("")) {
                        cd = mCountDetailList.get(position);
                        cd.setQuantity(0);
                        DBHelper.getInstance(mContext).stockDetailService
                                .updateCount(cd);
                    } else {
                        try {
                            res = app.parseQuantity(holder.quantity.getText().toString());
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(mContext, R.string.error_qtyformat, Toast.LENGTH_SHORT).show();
                            // Returning early keeps the row's old quantity in both the list and
                            // the database, and the callback is not called.
                            return false;
                        }
                        cd = mCountDetailList.get(position);
                        cd.setQuantity(res);
                        DBHelper.getInstance(mContext).stockDetailService
                                .updateCount(cd);
                    }
                    callback.updateText(getCount());
                }
                // Returns false so the keyboard's default Done handling still runs after the value
                // is saved.
                return false;
            }
        });

        // The row view and the quantity field share onTouch, which needs the Holder from the row's
        // tag, so the tag is set here before any touch can arrive.
        holder.quantity.setOnTouchListener(this);
        convertView.setOnTouchListener(this);
        convertView.setTag(holder);

        // The list is read at the same position the listeners captured, so what is shown and what
        // they change are the same row.
        holder.productname.setText(mCountDetailList.get(position)
                .getProductName());
        holder.barcode.setText(mCountDetailList.get(position).getBarCode());
        // Same display rule as the plus button: a fraction such as 0.25 is shown raw, a whole
        // value through the quantity format.
        if ((mCountDetailList.get(position).getQuantity() % 1) != 0) {
            holder.quantity.setText(String.valueOf(mCountDetailList.get(position).getQuantity()));
        } else {
            holder.quantity.setText(app.getQuantityFormat().format(mCountDetailList.get(position).getQuantity()));
        }
        holder.mUom.setText(mCountDetailList.get(position).getUom());
        // Price and cost text are always filled with the money format and only hidden or shown
        // below, so toggling visibility needs no reformatting.
        holder.mPrice
                .setText(mContext
                        .getResources()
                        .getString(
                                R.string.startcounting_adapter_price,
                                app.getMoneyFormat().format(mCountDetailList.get(position).getPrice())));
        holder.mCost
                .setText(mContext
                        .getResources()
                        .getString(
                                R.string.startcounting_adapter_cost,
                                app.getMoneyFormat().format(mCountDetailList.get(position).getCost())));
        // GONE rather than INVISIBLE, so a hidden price or cost leaves no empty space in the row.
        if (isPriceVisible()) {
            holder.mPrice.setVisibility(View.VISIBLE);
        } else {
            holder.mPrice.setVisibility(View.GONE);
        }
        if (isCostVisible()) {
            holder.mCost.setVisibility(View.VISIBLE);
        } else {
            holder.mCost.setVisibility(View.GONE);
        }

        // Odd positions get the alt_row2 color and even ones white; because the color follows the
        // position, rows swap shade when a row above them is deleted or moved.
        if ((position % 2) != 0) {
            convertView.setBackgroundColor(mContext.getResources().getColor(
                    R.color.alt_row2));
        } else {
            convertView.setBackgroundColor(mContext.getResources().getColor(
                    R.color.White));
        }

        // Replaces the listener set earlier on the quantity field: when the finger lifts, a
        // full-width QuantityDialog opens for this row, and returning true consumes every touch so
        // the field does not take focus or open the keyboard from the touch.
        holder.quantity.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    QuantityDialog qD = new QuantityDialog(mContext, position);
                    qD.getWindow().setBackgroundDrawable(
                            new ColorDrawable(Color.TRANSPARENT));
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(qD.getWindow().getAttributes());
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    qD.show();
                    qD.getWindow().setAttributes(lp);

                }
                return true;
            }

        });
        // The edit marker is visible only for barcodes with no master data; INVISIBLE keeps its
        // space, so the row layout stays the same either way.
        if (helper.masterDataService.getMasterData(mCountDetailList
                .get(position).getBarCode()) == null) {
            holder.mEdit.setVisibility(View.VISIBLE);
        } else {
            holder.mEdit.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * Counts one unit of a scanned barcode. An existing row, matched ignoring case, is refreshed
     * from master data, incremented, moved to the top and saved with updateCount. An unknown
     * barcode becomes a new row with quantity 1 at the top, saved with insertCount. A barcode
     * missing from master data also plays a short tone.
     */
    public void scanBarcode(String barcode) {

        Log.d(LOG_TAG, "scanning barcode: " + barcode);

        boolean isExist = false;
        // Looked up once before the loop; a null result means no master record and drives both the
        // tone and whether name, unit and price are copied.
        MasterData md = helper.masterDataService.getMasterData(barcode);

        for (CountDetail row : mCountDetailList) {

            // The first matching row wins and the loop breaks right after it, so a barcode listed
            // twice only ever increments the upper row.
            if (row.getBarCode().equalsIgnoreCase(barcode)) {
                Log.d(LOG_TAG, "barcode found, increment count");
                // Master data overwrites name, unit and price on every scan of a known barcode,
                // replacing any edits made in the product dialog; cost and category are left
                // alone.
                if (md != null) {

                    row.setProductName(md.getProductName());
                    row.setUom(md.getUom());
                    row.setPrice(md.getPrice());

                } else {

                    Log.d(LOG_TAG, "scanBarcode: Master data not found");
                    Toast.makeText(mContext, "Master data not found",
                            Toast.LENGTH_SHORT).show();
                    // Any failure creating or playing the tone is logged and swallowed, so a sound
                    // problem never stops the scan from being counted.
                    try {
                        if (toneGenerator == null) {
                            toneGenerator = new ToneGenerator(
                                    AudioManager.STREAM_NOTIFICATION, 50);
                        }
                        // The tone runs 200 ms at volume 50 on the notification stream; the
                        // generator is created only when the field is null, so one still waiting
                        // to be released is reused.
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_CALL_SIGNAL_ISDN_INTERGROUP,
                                200);
                        // The release is posted to the main thread 200 ms later, matching the tone
                        // length; clearing the field makes the next missing barcode build a fresh
                        // generator.
                        final Handler handler = new Handler(
                                Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (toneGenerator != null) {
                                    Log.d("TAG", "ToneGenerator released");
                                    toneGenerator.release();
                                    toneGenerator = null;
                                }
                            }
                        }, 200L);
                    } catch (Exception e) {
                        Log.d(LOG_TAG, "Exception while playing sound:" + e);
                    }
                }

                // The row is incremented, moved from its index to the top with sorting, then
                // saved; the break ends the loop at once, so no further rows are visited after the
                // list is reordered.
                row.setQuantity(row.getQuantity() + 1);
                isExist = true;

                int idx = mCountDetailList.indexOf(row);
                sorting(idx);
                DBHelper.getInstance(mContext).stockDetailService
                        .updateCount(row);
                break;
            }
        }

        // Reached only when no row matched; unlike a matched row, no toast is shown here, only the
        // tone.
        if (!isExist) {
            Log.d(LOG_TAG, "barcode not found, create new entry");
            CountDetail row = new CountDetail();
            if (md != null) {

                row.setProductName(md.getProductName());
                row.setUom(md.getUom());
                row.setPrice(md.getPrice());

            } else {

                Log.d(LOG_TAG, "scanBarcode: Master data not found");
                try {
                    if (toneGenerator == null) {
                        toneGenerator = new ToneGenerator(
                                AudioManager.STREAM_NOTIFICATION, 50);
                    }
                    toneGenerator.startTone(ToneGenerator.TONE_CDMA_CALL_SIGNAL_ISDN_INTERGROUP, 200);
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (toneGenerator != null) {
                                Log.d("TAG", "ToneGenerator released");
                                toneGenerator.release();
                                toneGenerator = null;
                            }
                        }
                    }, 200L);
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Exception while playing sound:" + e);
                }
            }

            // The new row gets the raw scanned barcode, quantity 1 and the current count's id
            // before it is added at index 0 and inserted into the database.
            row.setBarCode(barcode);
            row.setQuantity(1);
            row.setCount_id(ch.getId());

            mCountDetailList.add(0, row);

            DBHelper.getInstance(mContext).stockDetailService.insertCount(row);
        }

        // Runs for both paths so the list shows the incremented or new row at the top.
        notifyDataSetChanged();
    }

    // Moves the item at idx to the top, shifting the items above it down by one.
    void sorting(int idx) {
        // Worked example with idx 3 on rows A B C D: swapping indexes 3 and 2 gives A B D C, then
        // 2 and 1 gives A D B C, then 1 and 0 gives D A B C. With idx 0 the loop does not run and
        // the list is unchanged.
        int j = idx;
        for (int i = 1; i <= idx; i++) {
            Collections.swap(mCountDetailList, j, idx - i);
            j--;
        }
    }

    /**
     * Full-width dialog that edits one row's quantity: it shows the current value, lets plus and
     * minus adjust the text, and on OK checks the value against the decimal-place setting before
     * saving it to the row and the database.
     */
    public class QuantityDialog extends Dialog {

        public QuantityDialog(final Context context, final int position) {
            super(context);

            // The title feature must be requested before setContentView, or the window rejects the
            // request.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.quantity_dialog);

            final EditText mQty = findViewById(R.id.qty);
            ImageButton btnPlus = findViewById(R.id.plus);
            ImageButton btnMinus = findViewById(R.id.minus);

            // A missing setting reads as "0" and a value that fails to parse is ignored, so
            // digitQty keeps whatever it held before; a first failure therefore leaves it at 0.
            String digitQtyStr = "0";
            SharedPreferences sharedPrefs = PreferenceManager
                    .getDefaultSharedPreferences(context);
            try {
                digitQtyStr = sharedPrefs.getString(Constant.QTY_DECIMAL_POINT, "0");
                if (digitQtyStr != null)
                    digitQty = Integer.parseInt(digitQtyStr);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // With decimals allowed, the quantity is written as a plain decimal, for example 2.5
            // as "2.5" and 1.0E7 as "10000000"; with none, the separator-less quantity format is
            // used.
            if (digitQty > 0) {
                mQty.setText(convertFromScientificNotation(mCountDetailList.get(position).getQuantity()));
            } else {
                mQty.setText(app.getQuantityFormatWithoutSeparator().format(mCountDetailList.get(position).getQuantity()));
            }

            Button btnOke = findViewById(R.id.oke);
            btnOke.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    InputMethodManager inputMgr = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMgr != null) {
                        inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                                0);
                    }

                    // An empty field shows an error toast and keeps the dialog open.
                    if (!String.valueOf(mQty.getText()).isEmpty()) {

                        try {
                            String decimal = mQty.getText().toString();
                            double result = 0;

                            try {

                                // The text goes through Constant.sanitize and the app's parser; a
                                // failure here shows a format error and leaves the dialog open
                                // with nothing saved.
                                decimal = Constant.sanitize(decimal);
                                result = app.parseQuantity(decimal);

                            } catch (Exception e) {
                                Toast.makeText(context, R.string.error_qtyformat,
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // With zero decimal places, any "." in the typed text is rejected; for
                            // example "3.0" is refused even though it parses to a whole number.
                            if (digitQty == 0) {
                                if (String.valueOf(mQty.getText()).contains(".")) {
                                    Toast.makeText(
                                            context,
                                            R.string.error_quantity_setting,
                                            Toast.LENGTH_LONG).show();
                                    return;
                                }
                            } else {
                                // Otherwise the parsed value's fraction digits are counted: with
                                // digitQty 2, 1.234 becomes "1.234" with three fraction digits and
                                // is rejected, while 1.25 is accepted.
                                String strResult = convertFromScientificNotation(result);
                                if (strResult.contains(".")) {
                                    if (strResult.substring(
                                            strResult.lastIndexOf(".") + 1).length() > digitQty) {
                                        Toast.makeText(
                                                context,
                                                R.string.error_quantity_setting,
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }

                            }
                            // Only a value that passed every check reaches the row and the
                            // database; the list is then redrawn, the host told the row count, and
                            // the dialog closed.
                            cd = mCountDetailList.get(position);
                            cd.setQuantity(result);
                            DBHelper.getInstance(mContext).stockDetailService
                                    .updateCount(cd);

                            mCountDetailList.get(position).setQuantity(result);
                            notifyDataSetChanged();
                            callback.updateText(getCount());
                            dismiss();

                        } catch (NumberFormatException e) {
                            Toast.makeText(
                                            context,
                                            context.getResources().getString(
                                                    R.string.error_parseintNumberException),
                                            Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Toast.makeText(context, String.valueOf(e.getMessage()),
                                    Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        Toast.makeText(
                                        context,
                                        context.getResources().getString(
                                                R.string.error_parseint),
                                        Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Cancel hides the keyboard and closes without touching the row.
            Button cancel = findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    InputMethodManager inputMgr = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMgr != null) {
                        inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                                0);
                    }
                    dismiss();
                }
            });

            // Plus changes only the text in the field; nothing is saved until OK. An empty field
            // counts as 0, so plus writes 1.
            btnPlus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    double temp = 0.0D;
                    try {
                        if (String.valueOf(mQty.getText()).isEmpty()) {
                            temp = 0.0D;
                        } else {
                            String decimal = mQty.getText().toString();
                            decimal = Constant.sanitize(decimal);
                            temp = app.parseQuantity(decimal);
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.error_qtyformat,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    temp = temp + 1;
                    mQty.setText(app.getQuantityFormatWithoutSeparator().format(temp));

                }
            });

            // Minus also changes only the text; it subtracts one only from a value above zero, so
            // an empty field or 0 shows 0.
            btnMinus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    double temp = 0.0D;
                    try {
                        if (String.valueOf(mQty.getText()).isEmpty()) {
                            temp = 0.0D;
                        } else {
                            String decimal = mQty.getText().toString();
                            decimal = Constant.sanitize(decimal);
                            temp = app.parseQuantity(decimal);
                            if (temp > 0)
                                temp = temp - 1;
                        }
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.error_qtyformat,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    mQty.setText(app.getQuantityFormatWithoutSeparator().format(temp));

                }
            });

            // The whole text is selected so typing replaces the old quantity, and the keyboard is
            // forced open; the OK, Cancel and cancel-listener paths toggle it again to close it.
            mQty.requestFocus();
            mQty.setSelection(0, mQty.getText().length());
            InputMethodManager inputMgr = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMgr != null) {
                inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

            // Covers closing by the back key or a tap outside, which skip the buttons and would
            // otherwise leave the forced keyboard open.
            this.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    InputMethodManager inputMgr = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMgr != null) {
                        inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                                0);
                    }
                }
            });

        }
    }

    /**
     * Dialog for a row whose barcode has no master data: name, unit, selling price, cost and
     * category are all editable, and OK writes them to the row and the database.
     */
    public class ProductNameDialog extends Dialog {

        public ProductNameDialog(final Context context, int position) {
            super(context);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.productname_dialog);
            final EditText mProductName = findViewById(R.id.productname);
            final EditText mUOM = findViewById(R.id.uom);
            final EditText mSellingPrice = findViewById(R.id.sellingprice);
            final TextView mBarcode = findViewById(R.id.barcode);
            final LinearLayout layoutCost = findViewById(R.id.layoutCost);
            final EditText mCost = findViewById(R.id.cost);

            // The spinner lists a placeholder from R.string.uncategory at index 0 followed by
            // every category name in the order categoryService returns them; index 0 means no
            // category.
            final Spinner spinCat = findViewById(R.id.spinner1);

            final DBHelper helper = DBHelper.getInstance(mContext);

            List<Category> listCat = helper.categoryService.getCategory();
            final List<String> spinnerArray = new ArrayList<String>();
            spinnerArray
                    .add(mContext.getResources().getString(R.string.uncategory));
            for (Category cat : listCat) {
                spinnerArray.add(cat.getName());
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                    mContext,
                    android.R.layout.simple_spinner_item,
                    spinnerArray);
            spinnerArrayAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinCat.setAdapter(spinnerArrayAdapter);

            // The barcode is shown in a TextView and cannot be edited here.
            mBarcode.setText(String.valueOf(mCountDetailList.get(position)
                    .getBarCode()));
            if (mCountDetailList.get(position).getProductName() != null) {
                mProductName.setText(String.valueOf(mCountDetailList.get(
                        position).getProductName()));
            } else {
                mProductName.setText("");
            }
            if (mCountDetailList.get(position).getUom() != null) {
                mUOM.setText(String.valueOf(mCountDetailList.get(position)
                        .getUom()));
            } else {
                mUOM.setText("");
            }

            // A zero price shows as "0"; any other price goes through the app's separator-less
            // money format.
            if (!(mCountDetailList.get(position).getPrice() == 0)) {
                mSellingPrice
                        .setText(app.getMoneyFormatWithoutSeparator()
                                .format(mCountDetailList.get(position).getPrice()));
            } else {
                mSellingPrice.setText("0");
            }
            // The cost section shows only when the app uses cost, but the cost field is filled and
            // parsed either way, so a hidden cost keeps the row's stored value.
            if ( app.isUseCost()) {
                layoutCost.setVisibility(View.VISIBLE);
            } else {
                layoutCost.setVisibility(View.GONE);
            }
            if (!(mCountDetailList.get(position).getCost() == 0)) {
                mCost
                        .setText(app.getMoneyFormatWithoutSeparator()
                                .format(mCountDetailList.get(position).getCost()));
            } else {
                mCost.setText("0");
            }

            // The row's category is matched to a spinner entry by name; when none matches, the
            // loop ends with i equal to the list size and the next line falls back to index 0.
            if (mCountDetailList.get(position).getCategory() != null) {
                int i;
                for (i = 0; i < spinnerArray.size(); i++) {
                    if (mCountDetailList.get(position).getCategory().getName().equals(spinnerArray.get(i)))
                        break;
                }
                i = (i < spinnerArray.size()) ? i : 0;
                spinCat.setSelection(i);
            } else {
                spinCat.setSelection(0);
            }

            Button okBtn = findViewById(R.id.oke);
            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    InputMethodManager inputMgr = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMgr != null) {
                        inputMgr.toggleSoftInput(
                                InputMethodManager.SHOW_IMPLICIT, 0);
                    }

                    // Price and cost are parsed separately; a failure in either shows the
                    // selling-price format error, keeps the dialog open and saves nothing.
                    double price = 0;

                    try {
                        String sellingPrice = mSellingPrice.getText()
                                .toString();
                        sellingPrice = Constant.sanitize(sellingPrice);
                        price = app.parseSellingPrice(sellingPrice);
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.error_sellingpriceformat,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Values above 1E15 are refused with a message showing the entered amount and
                    // the limit, both money-formatted.
                    if (price > 1E15) {
                        Toast.makeText(mContext,
                                mContext.getResources().getString(
                                        R.string.msg_limit_sellingprice,
                                        app.getMoneyFormat().format(price),
                                        app.getMoneyFormat().format(1E15)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    double cost = 0;

                    try {
                        String costStr = mCost.getText().toString();
                        costStr = Constant.sanitize(costStr);
                        cost = app.parseSellingPrice(costStr);
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.error_sellingpriceformat,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (cost > 1E15) {
                        Toast.makeText(mContext,
                                mContext.getResources().getString(
                                        R.string.msg_limit_cost,
                                        app.getMoneyFormat().format(cost),
                                        app.getMoneyFormat().format(1E15)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    cd = mCountDetailList.get(position);
                    cd.setProductName(String.valueOf(mProductName.getText()));
                    cd.setUom(String.valueOf(mUOM.getText()));
                    cd.setPrice(price);
                    cd.setCost(cost);
                    // Index 0 is the placeholder, so it clears the category; any other index
                    // fetches the Category whose name is at that position.
                    if (spinCat.getSelectedItemPosition() != 0) {
                        Category cat = helper.categoryService
                                .getCategory(spinnerArray.get(spinCat
                                        .getSelectedItemPosition()));
                        cd.setCategory(cat);
                    } else {
                        cd.setCategory(null);
                    }
                    // All fields are set on the row before this single save, then the list is
                    // redrawn and the host told the row count.
                    helper.stockDetailService.updateCount(cd);
                    mCountDetailList.get(position).setProductName(
                            String.valueOf(mProductName.getText()));
                    notifyDataSetChanged();
                    callback.updateText(getCount());
                    dismiss();

                }
            });
            // Cancel hides the keyboard and closes without changing the row.
            Button cancel = findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    InputMethodManager inputMgr = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMgr != null) {
                        inputMgr.toggleSoftInput(
                                InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                    dismiss();

                }
            });
            // The product name is selected and focused so typing replaces it; the keyboard is
            // forced open and toggled again when the dialog closes.
            mProductName.requestFocus();
            mProductName.setSelection(0, mProductName.getText().length());
            InputMethodManager inputMgr = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMgr != null) {
                inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

            this.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    InputMethodManager inputMgr = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMgr != null) {
                        inputMgr.toggleSoftInput(
                                InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                }
            });

        }
    }

    /**
     * Dialog for a row whose barcode has master data: it uses the same layout as
     * ProductNameDialog, but name and unit are shown read-only, while price, cost and category can
     * still be changed and saved.
     */
    public class ProductNameDialogEditSellingPrice extends Dialog {

        public ProductNameDialogEditSellingPrice(final Context context,
                                                 final int position) {
            super(context);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.productname_dialog);
            final EditText mProductName = findViewById(R.id.productname);
            final EditText mUOM = findViewById(R.id.uom);
            final EditText mSellingPrice = findViewById(R.id.sellingprice);
            final TextView mBarcode = findViewById(R.id.barcode);
            final LinearLayout layoutCost = findViewById(R.id.layoutCost);
            final EditText mCost = findViewById(R.id.cost);

            final Spinner spinCat = findViewById(R.id.spinner1);

            final DBHelper helper = DBHelper.getInstance(mContext);

            List<Category> listCat = helper.categoryService.getCategory();
            final List<String> spinnerArray = new ArrayList<String>();
            spinnerArray
                    .add(mContext.getResources().getString(R.string.uncategory));
            for (Category cat : listCat) {
                spinnerArray.add(cat.getName());
            }

            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
                    mContext,
                    android.R.layout.simple_spinner_item,
                    spinnerArray);
            spinnerArrayAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinCat.setAdapter(spinnerArrayAdapter);

            mBarcode.setText(String.valueOf(mCountDetailList.get(position)
                    .getBarCode()));
            // A null key listener blocks typing, and clearing focusability, cursor and clicks
            // stops the fields from being selected, so name and unit stay as loaded.
            mProductName.setKeyListener(null);
            mUOM.setKeyListener(null);
            mProductName.setFocusable(false);
            mProductName.setCursorVisible(false);
            mProductName.setClickable(false);
            mProductName.setLongClickable(false);

            mUOM.setFocusable(false);
            mUOM.setCursorVisible(false);
            mUOM.setClickable(false);
            mUOM.setLongClickable(false);
            if (mCountDetailList.get(position).getProductName() != null) {
                mProductName.setText(String.valueOf(mCountDetailList.get(
                        position).getProductName()));
            } else {
                mProductName.setText("");
            }
            if (mCountDetailList.get(position).getUom() != null) {
                mUOM.setText(String.valueOf(mCountDetailList.get(position)
                        .getUom()));
            } else {
                mUOM.setText("");
            }

            if (!(mCountDetailList.get(position).getPrice() == 0)) {
                mSellingPrice
                        .setText(app.getMoneyFormatWithoutSeparator().format(mCountDetailList
                                .get(position).getPrice()));
            } else {
                mSellingPrice.setText("0");
            }
            if (app.isUseCost()) {
                layoutCost.setVisibility(View.VISIBLE);
            } else {
                layoutCost.setVisibility(View.GONE);
            }
            if (!(mCountDetailList.get(position).getCost() == 0)) {
                mCost
                        .setText(app.getMoneyFormatWithoutSeparator()
                                .format(mCountDetailList.get(position).getCost()));
            } else {
                mCost.setText("0");
            }

            if (mCountDetailList.get(position).getCategory() != null) {
                int i;
                for (i = 0; i < spinnerArray.size(); i++) {
                    if (mCountDetailList.get(position).getCategory().getName().equals(spinnerArray.get(i)))
                        break;
                }
                i = (i < spinnerArray.size()) ? i : 0;
                spinCat.setSelection(i);

            } else {
                spinCat.setSelection(0);
            }

            Button okBtn = findViewById(R.id.oke);
            okBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    InputMethodManager inputMgr = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMgr != null) {
                        inputMgr.toggleSoftInput(
                                InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                    double price = 0;

                    try {
                        String sellingPrice = mSellingPrice.getText()
                                .toString();
                        sellingPrice = Constant.sanitize(sellingPrice);
                        // Price and cost are parsed the same way as in ProductNameDialog; a parse
                        // failure shows the format error and keeps the dialog open.
                        price = app.parseSellingPrice(sellingPrice);
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.error_sellingpriceformat,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    double cost = 0;

                    try {
                        String costStr = mCost.getText().toString();
                        costStr = Constant.sanitize(costStr);
                        cost = app.parseSellingPrice(costStr);
                    } catch (Exception e) {
                        Toast.makeText(context, R.string.error_sellingpriceformat,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Name and unit are written back from the read-only fields, so they keep the
                    // values shown when the dialog opened.
                    cd = mCountDetailList.get(position);
                    cd.setProductName(String.valueOf(mProductName.getText()));
                    cd.setUom(String.valueOf(mUOM.getText()));
                    cd.setPrice(price);
                    cd.setCost(cost);
                    if (spinCat.getSelectedItemPosition() != 0) {
                        Category cat = helper.categoryService
                                .getCategory(spinnerArray.get(spinCat
                                        .getSelectedItemPosition()));
                        cd.setCategory(cat);
                    } else {
                        cd.setCategory(null);
                    }
                    helper.stockDetailService.updateCount(cd);
                    mCountDetailList.get(position).setProductName(
                            String.valueOf(mProductName.getText()));
                    notifyDataSetChanged();
                    callback.updateText(getCount());

                    dismiss();

                }
            });
            Button cancel = findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    InputMethodManager inputMgr = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMgr != null) {
                        inputMgr.toggleSoftInput(
                                InputMethodManager.SHOW_IMPLICIT, 0);
                    }

                    dismiss();

                }
            });
            mProductName.requestFocus();
            mProductName.setSelection(0, mProductName.getText().length());
            InputMethodManager inputMgr = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMgr != null) {
                inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }

            this.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    InputMethodManager inputMgr = (InputMethodManager) context
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMgr != null) {
                        inputMgr.toggleSoftInput(
                                InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                }
            });
        }
    }

    /**
     * Touching the quantity field itself makes it focusable again; touching the row view turns its
     * quantity field's focus off. Returning false lets the touch continue to the view's normal
     * handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v instanceof EditText) {
            EditText txtEdit = (EditText) v;
            txtEdit.setFocusable(true);
            txtEdit.setFocusableInTouchMode(true);
        } else {
            // Relies on getView having stored a Holder as the row view's tag; any other
            // non-EditText view routed here would have no Holder.
            Holder txtHolder = (Holder) v.getTag();
            txtHolder.quantity.setFocusable(false);
            txtHolder.quantity.setFocusableInTouchMode(false);
        }
        return false;
    }

    /**
     * Plain view lookups for one row, filled freshly on each getView and kept as the row view's
     * tag for onTouch.
     */
    static class Holder {

        TextView barcode;
        TextView productname;
        EditText quantity;
        TextView mUom;
        ImageView plus;
        ImageView min;
        LinearLayout mLinearLayout;

        LinearLayout mLinearEdit;
        TextView mPrice, mEdit, mCost;
    }

    /**
     * Turns a double into plain decimal text for showing and checking quantities. String.valueOf
     * switches to exponent form for very large or very small values, for example 1.0E7 or 1.0E-4.
     * Only those are reformatted with up to 35 fraction digits and no grouping, giving "10000000"
     * and "0.0001". Every other value keeps its String.valueOf text, so whole numbers end in ".0",
     * as in "5.0".
     */
    private static String convertFromScientificNotation(double value) {

        String result = "0.0";
        // Checking the string for "e", lowercased, is how exponent form is detected; values with
        // no exponent skip the formatter.
        if (String.valueOf(value).toLowerCase().contains("e")) {
            NumberFormat formatter = new DecimalFormat();
            formatter.setMaximumFractionDigits(35);
            formatter.setGroupingUsed(false);
            result = formatter.format(value);
        } else {
            result = String.valueOf(value);
        }

        return result;
    }
}
