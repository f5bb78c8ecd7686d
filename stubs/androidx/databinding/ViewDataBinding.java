/* Stand-in for androidx.databinding's ViewDataBinding (databinding-runtime): base of a generated binding, holding its root view. */
package androidx.databinding;

import android.view.View;

public abstract class ViewDataBinding extends BaseObservable {
    protected final DataBindingComponent mBindingComponent;
    private final View mRoot;

    /**
     * localFieldCount is ignored, whereas the library allocates that many observers for local
     * fields.
     */
    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        this.mBindingComponent = (DataBindingComponent) bindingComponent;
        this.mRoot = root;
    }

    public View getRoot() { return mRoot; }

    public abstract boolean setVariable(int variableId, Object value);

    public abstract void executeBindings();

    /**
     * This always runs executeBindings, unlike the library, which skips it when nothing is
     * pending.
     */
    public void executePendingBindings() { executeBindings(); }

    public abstract boolean hasPendingBindings();

    public abstract void invalidateAll();
}
