/*
 * Binds the list of categories to rows that show each category's name. A tap on a row reports that
 * category to the listener's onEdit, and a long press reports it to onDelete. The adapter keeps
 * the list reference it was given and has no method to swap or refresh it, so the owner builds a
 * new adapter after each change.
 */
package com.rallalin.stockcount.category;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rallalin.stockcount.R;
import com.rallalin.stockcount.model.Category;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.MyViewHolder>{
    /**
     * The same list object the caller passed in. Its size is the row count, and positions index
     * into it directly.
     */
    private List<Category> categoryList;
    private onClickListener listener;
    private Context mContext;

    public class MyViewHolder extends RecyclerView.ViewHolder{
        public TextView mName;
        public LinearLayout mLayout;

        public MyViewHolder(View view) {
            super(view);
            mName = view.findViewById(R.id.name);
            mLayout = view.findViewById(R.id.linearLayout);

        }
    }

    /**
     * Implemented by the hosting screen, which decides what editing and deleting mean. The adapter
     * itself only routes clicks.
     */
    public interface onClickListener{
        void onDelete(Category category);
        void onEdit(Category category);
    }


    public CategoryAdapter(Context mContext, List<Category> categoryList, onClickListener listener) {
        this.categoryList = categoryList;
        this.listener = listener;
        this.mContext = mContext;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.category_item, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // Captured when the row is bound, so a later click reports the category that was shown at
        // this position when it was bound.
        final Category category = categoryList.get(position);
        holder.mName.setText(category.getName());

        // The click listeners sit on the row's LinearLayout, so the whole row responds, not just
        // the name text.
        holder.mLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onEdit(category);
            }
        });

        holder.mLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onDelete(category);
                // Consumed, so lifting the finger does not also open the edit screen.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list would fail here. The caller in this code always passes the database result.
        return categoryList.size();
    }
}
