/*
 * Shows a dialog with one banner image picked at random from an array resource and a close button
 * tinted from a second array at the same index. The host learns what happens through
 * onBannerDialogInterface. It gets onShow as soon as the image request is started, then either
 * onClose for the close button or onClickBanner after a tap on the image. A tap on the image also
 * opens a web address from a string resource. Both taps release the two typed arrays and dismiss
 * the dialog.
 */
package com.rallalin.stockcount.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.rallalin.stockcount.R;

import java.util.Random;

public class BannerDialog extends AppCompatDialogFragment {
    private ImageView mImage, mClose;
    private onBannerDialogInterface mListener;
    private Context mContext;

    public BannerDialog(onBannerDialogInterface listener, Context context) {
        this.mListener = listener;
        this.mContext = context;
    }

    /**
     * The framework recreates the dialog with this constructor, for example after a rotation; the
     * host activity is then the listener and the context.
     */
    public BannerDialog() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Fills the fields only when the two-argument constructor did not; the host context must
        // then implement onBannerDialogInterface, or the cast throws ClassCastException.
        if (mListener == null) {
            mListener = (onBannerDialogInterface) context;
            mContext = context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_banner, container, false);

        initLayout(view);

        return view;
    }

    private void initLayout(View view) {
        mImage = view.findViewById(R.id.image);
        mClose = view.findViewById(R.id.close);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog itself is created, for the title bar to
        // be removed and the dialog theme applied.
        setStyle(AppCompatDialogFragment.STYLE_NO_TITLE, R.style.DialogTheme);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs once the dialog's window exists; the transparent background keeps the window's own
        // background from showing around the rounded image.
        if (getDialog().getWindow() != null) {
            getDialog().getWindow().getAttributes()
                    .windowAnimations = R.style.DialogAnimation;
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final TypedArray list = getResources().obtainTypedArray(R.array.list_banner);
        final TypedArray listColor = getResources().obtainTypedArray(R.array.list_close);
        Random r = new Random();
        // nextInt gives an index from 0 to length minus 1, for example 0 to 2 for three banners;
        // list_close must have at least as many entries because the tint is read at the same
        // index.
        final int i = r.nextInt(list.length());

        // Disk and memory caching are both skipped, so the banner is decoded afresh each time;
        // corners are rounded with a 16-pixel radius after fitting.
        Glide.with(this).load(list.getResourceId(i, -1)).diskCacheStrategy(DiskCacheStrategy.NONE)
                .fitCenter()
                .skipMemoryCache(true)
                .apply(new RequestOptions().transform(new FitCenter(), new RoundedCorners(16)))
                .into(mImage);
        mListener.onShow(list.getString(i));

        mClose.setColorFilter(ContextCompat.getColor(mContext, listColor.getResourceId(i, -1)), PorterDuff.Mode.MULTIPLY);

        mClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onClose(list.getString(i));
                // The arrays are recycled only in the two click handlers, after their last read at
                // index i, and the dialog is dismissed straight after so no later read happens.
                list.recycle();
                listColor.recycle();
                dismiss();
            }
        });
        mImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A failure to open the address, for instance when no app handles the view intent,
                // is only logged, and the listener is still told of the click.
                try {
                    String url = getResources().getString(R.string.moreInformationIReap);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("banner dialog", String.valueOf(e.getMessage()));
                }

                mListener.onClickBanner(list.getString(i));
                list.recycle();
                listColor.recycle();
                dismiss();
            }
        });
    }

    public interface onBannerDialogInterface {
        void onShow(String view);
        void onClickBanner(String view);
        void onClose(String view);
    }
}
