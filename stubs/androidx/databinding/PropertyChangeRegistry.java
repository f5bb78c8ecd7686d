/* Stand-in for androidx.databinding's PropertyChangeRegistry (databinding-runtime): keeps callbacks and tells each of a changed property. */
package androidx.databinding;

import java.util.ArrayList;
import java.util.List;

public class PropertyChangeRegistry {
    private final List<Observable.OnPropertyChangedCallback> callbacks = new ArrayList<>();

    public synchronized void add(Observable.OnPropertyChangedCallback callback) {
        // Null callbacks are dropped silently here, whereas the library's registry throws
        // IllegalArgumentException for null.
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    public synchronized void remove(Observable.OnPropertyChangedCallback callback) {
        callbacks.remove(callback);
    }

    public synchronized void clear() {
        callbacks.clear();
    }

    public void notifyCallbacks(Observable sender, int propertyId, Void arg) {
        List<Observable.OnPropertyChangedCallback> copy;
        synchronized (this) {
            copy = new ArrayList<>(callbacks);
        }
        for (Observable.OnPropertyChangedCallback c : copy) c.onPropertyChanged(sender, propertyId);
    }
}
