/*
 * Keeps an ordered list of fonts for a RecyclerView. The constructor adds four built-in typefaces,
 * and setFonts replaces whatever follows them with typefaces loaded from resource files found on
 * the device. One selected index, position, is shared by binding (red text marks it), by the click
 * handler that moves it, and by getFontData and getFontName, which read the selected font. The
 * download event only rebinds rows and does not reload the list, so newly downloaded files appear
 * only after setFonts runs again.
 */
package com.cydelor.advanceditor.photoedit.font;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cydelor.advanceditor.editbase.base.ConfirmCallback;
import com.cydelor.advanceditor.editbase.base.ResourceInfo;
import com.cydelor.advanceditor.editbase.base.ResourceListener;
import com.cydelor.advanceditor.editbase.resource.shop.path.ResourcePathResolver;
import com.cydelor.common.resource.ResourceDownloadEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The fonts of the text editor: the built-in faces first, then the shop fonts (category 12) that
 * are on the device. A tap selects a font and tells the listener its position.
 */
public class FontAdapter extends RecyclerView.Adapter<FontAdapter.Holder> {

    public interface OnFontClickListener {
        void onFontClick(int position);
    }

    private static class Font {
        final String name;
        final Typeface typeface;

        Font(String name, Typeface typeface) {
            this.name = name;
            this.typeface = typeface;
        }
    }

    private final Context context;
    private final OnFontClickListener listener;
    private final List<Font> fonts = new ArrayList<>();
    private int position = 0;
    private Activity activity;
    private ResourceListener resourceListener;

    public FontAdapter(Context context, OnFontClickListener listener) {
        this.context = context;
        this.listener = listener;
        fonts.add(new Font("Default", Typeface.DEFAULT));
        fonts.add(new Font("Bold", Typeface.DEFAULT_BOLD));
        fonts.add(new Font("Serif", Typeface.SERIF));
        fonts.add(new Font("Mono", Typeface.MONOSPACE));
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setResourceListener(ResourceListener listener) {
        this.resourceListener = listener;
    }

    /** Adds the shop fonts whose files are on the device after the built-in ones. */
    public void setFonts(List<ResourceInfo> infos, int category) {
        // Trims the list back to the four built-in fonts, so repeated calls replace the shop fonts
        // instead of appending to them.
        while (fonts.size() > 4) {
            fonts.remove(fonts.size() - 1);
        }
        for (ResourceInfo info : infos) {
            String path = ResourcePathResolver.getResourcePath(info);
            // Only resources whose resolved path exists as a regular file are loaded; a null path
            // or a missing file skips the entry.
            if (path != null && new File(path).isFile()) {
                try {
                    fonts.add(new Font(info.getResourceName(), Typeface.createFromFile(path)));
                } catch (RuntimeException e) {
                    // Not a font file: left out.
                }
            }
        }
        // Clamps the selection when the list has shrunk: for example, a selection of 6 with five
        // fonts left becomes 4. The four built-in fonts keep the size at four or more, so the
        // index stays valid.
        position = Math.min(position, fonts.size() - 1);
        notifyDataSetChanged();
    }

    public Object getFontData() {
        return fonts.get(position).typeface;
    }

    public String getFontName() {
        return fonts.get(position).name;
    }

    public int getPosition() {
        return position;
    }

    /** This adapter loads the shop fonts it lists. */
    public FontAdapter getStampLoader() {
        return this;
    }

    /** A shop font is used once it is bought. */
    public void loadResource(boolean isPurchase, ConfirmCallback callback) {
        // Nothing is loaded here; the callback is answered at once with the purchase flag it was
        // given.
        callback.onConfirm(isPurchase);
    }

    /**
     * EventBus delivers this on the main thread, and only while this adapter is registered with a
     * bus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResourceDownloaded(ResourceDownloadEvent event) {
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        view.setPadding(24, 16, 24, 16);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int at) {
        Font font = fonts.get(at);
        TextView view = (TextView) holder.itemView;
        view.setText(font.name);
        view.setTypeface(font.typeface);
        view.setTextColor(at == position ? Color.RED : Color.DKGRAY);
        view.setOnClickListener(v -> {
            // Reads the holder's current position at click time instead of the bound index,
            // because rows may have moved since binding. NO_POSITION means the row is no longer
            // laid out.
            int clicked = holder.getAdapterPosition();
            if (clicked == RecyclerView.NO_POSITION) {
                return;
            }
            int old = position;
            position = clicked;
            // Rebinds the old and the new row so the red highlight moves. Tapping the selected row
            // again rebinds that row twice, and the listener still fires.
            notifyItemChanged(old);
            notifyItemChanged(position);
            listener.onFontClick(position);
        });
    }

    @Override
    public int getItemCount() {
        return fonts.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(TextView view) {
            super(view);
        }
    }
}
