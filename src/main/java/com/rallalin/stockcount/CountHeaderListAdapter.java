/*
 * Fills a list view with count headers, showing date, document number, location, inspector and
 * totals, and supports a selection mode. While editable is false, a tap opens
 * StartCountingActivity for that header's document number; while true, taps toggle the header's
 * selected flag and its checkbox icon. A long press selects the row and notifies the longListener.
 * Selection lives on the CountHeader objects, so each getView call redraws the icon from
 * isSelected, and setEditable only shows once rows are redrawn.
 */
package com.rallalin.stockcount;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallalin.stockcount.model.CountHeader;

import java.math.BigDecimal;
import java.util.List;

public class CountHeaderListAdapter extends BaseAdapter {

    private Context mContext;
    private List<CountHeader> mCountHeaderList;

    // create a layout inflater
    private LayoutInflater inflater;
    private longListener listener;

    private boolean editable = false;
    private MyApplication app;

    private boolean isEditable() {
        return editable;
    }

    void setEditable(boolean editable) {
        this.editable = editable;
    }

    /**
     * The list is kept by reference, so later changes by the caller show after
     * notifyDataSetChanged.
     */
    CountHeaderListAdapter(MyApplication app, Context context, List<CountHeader> countHeaderList, longListener listener) {
        this.mCountHeaderList = countHeaderList;
        this.inflater = LayoutInflater.from(context);
        this.mContext = context;
        this.listener = listener;
        this.app = app;
    }

    @Override
    public int getCount() {
        return mCountHeaderList.size();
    }

    @Override
    public Object getItem(int i) {
        return mCountHeaderList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is simply the position.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        // A new Holder is made on each call and not stored on the view, so views are looked up
        // again every time; listeners are also reattached every call so a recycled view acts for
        // its current position, not its old one.
        final Holder holder = new Holder();

        // check to see if we need to create a new View
        if (view == null)
            // inflate the layout create view
            view = inflater.inflate(R.layout.adapter_viewresult_layout, null);

        // find views
        holder.countingDate = view.findViewById(R.id.lCountingDate);
        holder.docNum = view.findViewById(R.id.lDocNum);
        holder.location = view.findViewById(R.id.lLocation);
        holder.inspector = view.findViewById(R.id.lInspector);

        holder.lineSelected = view.findViewById(R.id.selected);

        holder.mLayout = view.findViewById(R.id.panel);
        holder.mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In selection mode the tap toggles the flag and icon; otherwise it opens the
                // counting screen with the document number under the "docnum" extra.
                if (isEditable()) {
                    if (mCountHeaderList.get(position).isSelected()) {
                        mCountHeaderList.get(position).setSelected(false);
                        holder.lineSelected.setImageResource(R.drawable.ic_checklist);
                    } else {
                        mCountHeaderList.get(position).setSelected(true);
                        holder.lineSelected.setImageResource(R.drawable.ic_checklist_selected);
                    }
                } else {
                    Intent intent = new Intent(mContext, StartCountingActivity.class);
                    intent.putExtra("docnum", mCountHeaderList.get(position).getDocNum());
                    mContext.startActivity(intent);
                }
            }
        });

        holder.mLayoutSelected = view.findViewById(R.id.panelselected);
        // GONE removes the checkbox panel's space entirely outside selection mode.
        if (isEditable()) {
            holder.mLayoutSelected.setVisibility(View.VISIBLE);
        } else {
            holder.mLayoutSelected.setVisibility(View.GONE);
        }

        // Selects the row and notifies the listener. The long press is consumed, so lifting the
        // finger does not also run the click listener.
        holder.mLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // Selects the row even outside selection mode, where the icon is invisible, so the
                // flag changes before the icon is shown.
                mCountHeaderList.get(position).setSelected(true);
                holder.lineSelected.setImageResource(R.drawable.ic_checklist_selected);

                listener.onItemLongClick();

                return true;
            }
        });

        // INVISIBLE, unlike GONE, keeps the icon's space in the layout.
        if (isEditable()) {
            holder.lineSelected.setVisibility(View.VISIBLE);
        } else {
            holder.lineSelected.setVisibility(View.INVISIBLE);
        }

        if (mCountHeaderList.get(position).isSelected()) {
            holder.lineSelected.setImageResource(R.drawable.ic_checklist_selected);
        } else {
            holder.lineSelected.setImageResource(R.drawable.ic_checklist);
        }

        holder.lineSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isEditable()) {
                    if (mCountHeaderList.get(position).isSelected()) {
                        mCountHeaderList.get(position).setSelected(false);
                        holder.lineSelected.setImageResource(R.drawable.ic_checklist);
                    } else {
                        mCountHeaderList.get(position).setSelected(true);
                        holder.lineSelected.setImageResource(R.drawable.ic_checklist_selected);
                    }
                }
            }
        });

        // set data
        holder.countingDate.setText(mCountHeaderList.get(position).getCountingDate());

        holder.docNum.setText(mCountHeaderList.get(position).getDocNum());

        holder.location.setText(mCountHeaderList.get(position).getLoc());
        holder.inspector.setText(mCountHeaderList.get(position).getInspector());

        // If the position is not even set a custom background color for the
        // item
        if (position % 2 != 0) {
            view.setBackgroundColor(mContext.getResources().getColor(R.color.alt_row2));
        } else {
            view.setBackgroundColor(mContext.getResources().getColor(R.color.White));
        }

        holder.totalItem = view.findViewById(R.id.totalitem);

        // Whole totals, where the remainder by 1 equals 0, go through the app's quantity format;
        // any other total is shown as the plain double text, e.g. 2.5 gives "2.5".
        BigDecimal bg = new BigDecimal(mCountHeaderList.get(position).getTotalQty());
        String text;

        if (bg.remainder(BigDecimal.valueOf(1)).equals(BigDecimal.valueOf(0))) {
            text = app.getQuantityFormat().format(bg.doubleValue());
        } else {
            text = String.valueOf(bg.doubleValue());
        }

        // Fills the total line with the number of detail lines, formatted as a quantity, and the
        // quantity text built above.
        holder.totalItem.setText(mContext.getResources().getString(R.string.view_result_txt_total_item_line, app.getQuantityFormat().format(mCountHeaderList.get(position).getListCountDetail().size()), text));

        // return the item view
        return view;
    }

    /**
     * Implemented by the host to react when a row is long-pressed.
     */
    public interface longListener {
        void onItemLongClick();
    }

    /**
     * Caches the row views for the current getView call only.
     */
    static class Holder {
        TextView docNum;
        TextView inspector;
        TextView location;
        TextView countingDate;
        TextView totalItem;
        ImageView lineSelected;
        LinearLayout mLayout, mLayoutSelected;
    }
}
