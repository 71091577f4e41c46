/*
 * Feeds a list widget with MasterData rows that show product name, barcode, unit and a price
 * formatted by the application's money format. Callers fill it through clearData and appendData,
 * each of which notifies observers so the list redraws. setPriceVisible only changes a flag that
 * getView reads, so the change shows once rows are drawn again. Rows alternate between two
 * background colours by position.
 */
package com.rallalin.stockcount;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rallalin.stockcount.model.MasterData;

import java.util.ArrayList;
import java.util.List;

public class MasterDataListAdapter extends BaseAdapter {

    private static final String LOG_TAG = MasterDataListAdapter.class.getName();

    private LayoutInflater inflater;

    private List<MasterData> mMasterDataList;
    /**
     * Starts false, so prices stay hidden until a caller turns them on.
     */
    private boolean priceVisible;
    private Context mContext;
    private MyApplication app;

    public MasterDataListAdapter(Context context, MyApplication app) {
        mMasterDataList = new ArrayList<>();
        priceVisible = false;
        inflater = LayoutInflater.from(context);
        this.mContext = context;
        this.app = app;
    }

    //whether the price column is shown
    public boolean isPriceVisible() {
        return priceVisible;
    }

    public void setPriceVisible(boolean priceVisible) {
        this.priceVisible = priceVisible;
    }

    @Override
    public int getCount() {
        return mMasterDataList.size();
    }

    @Override
    public Object getItem(int i) {
        return mMasterDataList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position itself, so it is not tied to a product and shifts when data is
        // cleared or appended before it.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // A fresh holder is filled on every call, so the row's views are looked up again even for
        // a recycled row.
        Holder holder = new Holder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_masterdata, null);
        }

        holder.productname = convertView.findViewById(R.id.textView1);
        holder.barcode = convertView.findViewById(R.id.textView2);
        holder.mUom = convertView.findViewById(R.id.uom);
        holder.mPrice = convertView.findViewById(R.id.price);

        holder.productname.setText(mMasterDataList.get(i).getProductName());
        holder.barcode.setText(mMasterDataList.get(i).getBarCode());
        holder.mUom.setText(mMasterDataList.get(i).getUom());
        // This relies on MyApplication.onCreate having set the money format; with 2 amount digits
        // a price of 5 shows as 5.00.
        holder.mPrice.setText(app.getMoneyFormat().format(mMasterDataList.get(i).getPrice())); //decimal places

        //show or hide the price
        if(isPriceVisible()){
            holder.mPrice.setVisibility(View.VISIBLE);
        } else {
            holder.mPrice.setVisibility(View.GONE);
        }

        // Odd positions get alt_row2 and even positions white, so position 3 is tinted and
        // position 4 is not; the colour is set on every call for the same recycling reason.
        if (i % 2 != 0) {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.alt_row2));
        } else {
            convertView.setBackgroundColor(mContext.getResources().getColor(R.color.White));
        }


        return convertView;
    }

    //clear all data from the collection
    public void clearData(){
        mMasterDataList.clear();
        notifyDataSetChanged();
    }


    //add list of data into the collection
    public void appendData(List<MasterData> mDatas){
        // Adds after the existing rows rather than replacing them; call clearData first to replace
        // the contents.
        mMasterDataList.addAll(mDatas);
        notifyDataSetChanged();
    }

    static class Holder {
        TextView productname;
        TextView barcode;
        TextView mUom;
        TextView mPrice;
    }
}
