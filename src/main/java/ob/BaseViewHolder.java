package ob;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.base.album.PhotoInfo;

/** A cell of the gallery lists, bound to one media item. */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    public BaseViewHolder(View itemView) {
        super(itemView);
    }

    public BaseViewHolder(View itemView, Activity activity) {
        super(itemView);
    }

    public abstract void onBindViewHolder(PhotoInfo photoInfo, int position);
}
