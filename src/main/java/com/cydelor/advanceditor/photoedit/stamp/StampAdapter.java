/*
 * Shows one category's stamps as a list of fixed-height image rows and reports taps to a listener.
 * The list from category.getStamps() is kept as returned, so item count and binding follow that
 * list. Time stamps are drawn through the resource provider, which must be set before binding or
 * their rows stay blank; other stamps are decoded from their file path at reduced size. Each bound
 * row keeps its Stamp as the view tag, so a click handler can read the stamp from the view it
 * receives along with the adapter position.
 */
package com.cydelor.advanceditor.photoedit.stamp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.advanceditor.editbase.stamp.Stamp;
import com.cydelor.advanceditor.editbase.stamp.StampCategory;
import com.cydelor.advanceditor.editbase.stamp.TimeStamp;
import com.cydelor.advanceditor.photoedit.edit.stamp.StampResourceProvider;
import com.cydelor.common.utils.DensityUtil;

import java.util.List;

/** The stamps of one category; each item carries its Stamp as the view tag. */
public class StampAdapter extends RecyclerView.Adapter<StampAdapter.Holder> {

    public interface StampItemClickListener {
        void onItemClick(View v, int pos);
    }

    private final Context context;
    private final List<Stamp> stamps;
    private StampResourceProvider provider;
    private StampItemClickListener listener;

    public StampAdapter(Context context, StampCategory category) {
        this.context = context;
        // The list is held as given, not copied here, so later changes to it show only once the
        // adapter is notified.
        this.stamps = category.getStamps();
    }

    public void setResourceProvider(StampResourceProvider provider) {
        this.provider = provider;
    }

    public void setOnStampClickListener(StampItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView view = new ImageView(context);
        // Every row is 96 dp tall, converted to pixels for this device; the width fills the list.
        int size = DensityUtil.dp2px(context, 96f);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        Stamp stamp = stamps.get(position);
        Bitmap thumb = null;
        if (stamp instanceof TimeStamp) {
            if (provider != null) {
                // With no provider set, a time stamp binds a null bitmap, which leaves the row's
                // image empty.
                thumb = provider.createResource(context, (TimeStamp) stamp).getBitmap();
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize 2 decodes at half width and half height, a quarter of the pixels;
            // decodeFile gives null when the file can't be read, so the row shows nothing.
            options.inSampleSize = 2;
            thumb = BitmapFactory.decodeFile(stamp.getPath(), options);
        }
        ((ImageView) holder.itemView).setImageBitmap(thumb);
        holder.itemView.setTag(stamp);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // The position is read when the click happens, not captured at bind, so it stays
                // right after items move; it is NO_POSITION (-1) while the row is being removed.
                listener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return stamps.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View itemView) {
            super(itemView);
        }
    }
}
