// Stand-in for the data binding runtime's binding base (androidx.databinding:databinding-runtime, not
// served): holds the bound views' root, and runs the binding again whenever a LiveData it was given
// changes while its lifecycle owner is active.
package androidx.databinding;

import android.util.SparseArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.viewbinding.ViewBinding;

public abstract class ViewDataBinding implements ViewBinding {
    private final View root;
    private final SparseArray<LiveData<?>> liveData = new SparseArray<>();
    private final Observer<Object> rebind = value -> executePendingBindings();
    @Nullable
    private LifecycleOwner lifecycleOwner;

    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        this.root = root;
    }

    @NonNull
    @Override
    public View getRoot() {
        return root;
    }

    @Nullable
    public LifecycleOwner getLifecycleOwner() {
        return lifecycleOwner;
    }

    /** LiveData given to the binding is observed with this owner (none: not observed). */
    public void setLifecycleOwner(@Nullable LifecycleOwner owner) {
        for (int i = 0; i < liveData.size(); i++) {
            liveData.valueAt(i).removeObserver(rebind);
            if (owner != null) liveData.valueAt(i).observe(owner, rebind);
        }
        lifecycleOwner = owner;
        executePendingBindings();
    }

    /** Puts the LiveData of field [localFieldId] in place of the one it had. */
    protected boolean updateLiveDataRegistration(int localFieldId, @Nullable LiveData<?> data) {
        LiveData<?> old = liveData.get(localFieldId);
        if (old == data) return false;
        if (old != null) old.removeObserver(rebind);
        if (data == null) {
            liveData.remove(localFieldId);
        } else {
            liveData.put(localFieldId, data);
            if (lifecycleOwner != null) data.observe(lifecycleOwner, rebind);
        }
        return true;
    }

    public void executePendingBindings() {
        executeBindings();
    }

    protected abstract void executeBindings();
}
