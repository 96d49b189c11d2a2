/*
 * Builds a scrollable list of the packages that ResourceHelper reports as local, each row showing
 * the title and a delete button. A delete removes the package's folder from disk recursively and
 * then rebuilds the whole list from a fresh query. This keeps the rows matching what is left on
 * disk after each delete.
 */
package com.cydelor.store.ui.presenter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.cydelor.store.R;
import com.cydelor.store.extension.model.ResourcePathUtil;
import com.cydelor.store.extension.model.info.ShopResourcePackageV2;
import com.cydelor.store.util.ResourceHelper;

import java.io.File;

/** Lists the downloaded packages; each can be deleted. */
public class ManagerPresenter {
    private final Activity activity;
    private final LinearLayout list;
    private final ScrollView root;

    public ManagerPresenter(Activity activity, FragmentManager fragmentManager) {
        this.activity = activity;
        root = new ScrollView(activity);
        list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
        refresh();
    }

    private void refresh() {
        // The list is rebuilt from scratch, so the old rows must go first or they would pile up.
        list.removeAllViews();
        for (final ShopResourcePackageV2 pkg : ResourceHelper.getLocalPackages(activity)) {
            LinearLayout row = new LinearLayout(activity);
            TextView name = new TextView(activity);
            name.setTextColor(Color.BLACK);
            name.setText(pkg.getTitle());
            row.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button delete = new Button(activity);
            delete.setText(R.string.store_delete);
            delete.setOnClickListener(v -> {
                // After the delete, the row disappears only if getLocalPackages no longer reports
                // the package.
                delete(new File(ResourcePathUtil.getLocalPath(pkg)));
                refresh();
            });
            row.addView(delete);
            list.addView(row);
        }
    }

    /**
     * Deletes depth-first: children go before their folder, because File.delete fails on a
     * non-empty directory. listFiles returns null for a plain file or an unreadable folder, which
     * ends the recursion. The boolean results are ignored, so a partly deleted folder may remain.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        file.delete();
    }

    public View getView() {
        return root;
    }
}
