/*
 * Feeds an endless horizontal row of three feature pictures by reporting Integer.MAX_VALUE items
 * and wrapping the position. Each item is a square ImageView sized from a dimension resource.
 */
package com.cydelor.subscribe;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

/** The endless row of feature pictures that scrolls across the top of the subscribe screen. */
public class TopImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int[] IMAGES = {R.drawable.subscribe_top_1, R.drawable.subscribe_top_2, R.drawable.subscribe_top_3};
    private final Context context;

    public TopImageAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A bare ImageView is the whole item view; the anonymous ViewHolder subclass only wraps
        // it.
        ImageView image = new ImageView(context);
        int size = parent.getResources().getDimensionPixelSize(R.dimen.subscribe_top_image_size);
        // Width and height both use subscribe_top_image_size, and CENTER_CROP fills that square.
        image.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new RecyclerView.ViewHolder(image) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ImageView) holder.itemView).setImageResource(IMAGES[position % IMAGES.length]);
    }

    @Override
    public int getItemCount() {
        // The huge count lets the row scroll on without end; binding wraps it, so position 7 shows
        // 7 % 3 = 1, the second picture.
        return Integer.MAX_VALUE;
    }
}
