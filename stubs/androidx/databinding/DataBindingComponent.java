/* Stand-in for androidx.databinding's DataBindingComponent (databinding-runtime): holder of binding adapters (none here). */
package androidx.databinding;

public interface DataBindingComponent {
}
