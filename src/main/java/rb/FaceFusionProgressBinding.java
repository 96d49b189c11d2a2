/*
 * Binds three LiveData values to the face fusion progress views. Each setter stores its LiveData,
 * registers it under its own slot (0 progress, 1 avatar, 2 tips) so later value changes rebind,
 * and runs the bindings at once. executeBindings reads all three every time, so a change to any
 * one refreshes the bar and the tips line, and reloads the avatar only when its path differs.
 */
package rb;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.MutableLiveData;

import picture.editor.pictureeditor.pics.fx.R;
import com.cydelor.base.view.FaceFusionProgressView;

/**
 * Binding of face_fusion_progress: the avatar is loaded from the avatar path, the bar shows the
 * progress and the tips line shows the tips, or the success text once the progress reaches 100.
 */
public class FaceFusionProgressBinding extends ViewDataBinding {
    @NonNull
    public final ImageView ivAvatar;
    @NonNull
    public final ProgressBar progressBar;
    @NonNull
    public final TextView tvTips;
    @Nullable
    private MutableLiveData<Integer> progress;
    @Nullable
    private MutableLiveData<String> avatar;
    @Nullable
    private MutableLiveData<String> tips;

    private FaceFusionProgressBinding(View root) {
        // The 3 is the count of observable slots, matching the three registration indexes the
        // setters use.
        super(null, root, 3);
        ivAvatar = root.findViewById(R.id.iv_avatar);
        progressBar = root.findViewById(R.id.progress_bar);
        tvTips = root.findViewById(R.id.tv_tips);
    }

    @NonNull
    public static FaceFusionProgressBinding bind(@NonNull View root) {
        return new FaceFusionProgressBinding(root);
    }

    public void setProgress(@Nullable MutableLiveData<Integer> progress) {
        this.progress = progress;
        updateLiveDataRegistration(0, progress);
        executePendingBindings();
    }

    public void setAvatar(@Nullable MutableLiveData<String> avatar) {
        this.avatar = avatar;
        updateLiveDataRegistration(1, avatar);
        executePendingBindings();
    }

    public void setTips(@Nullable MutableLiveData<String> tips) {
        this.tips = tips;
        updateLiveDataRegistration(2, tips);
        executePendingBindings();
    }

    @Override
    protected void executeBindings() {
        Integer value = progress == null ? null : progress.getValue();
        // A missing LiveData or an unset value counts as 0 percent.
        int percent = value == null ? 0 : value;
        progressBar.setProgress(percent);
        FaceFusionProgressView.setProgressText(tvTips, tips == null ? null : tips.getValue(), percent);
        String path = avatar == null ? null : avatar.getValue();
        // The path is kept in the view's tag, so rebinding for progress alone with the same path
        // skips the load, and a null path leaves the current image in place.
        if (path != null && !path.equals(ivAvatar.getTag())) {
            ivAvatar.setTag(path);
            FaceFusionProgressView.loadImage(ivAvatar, path);
        }
    }
}
