/*
 * Returns the hosting activity's ViewModelStore, so the resulting ViewModels are shared with the
 * activity.
 */
package app.route

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelStore

class ViewModelStoreLambda(private val fragment: Fragment) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = fragment.requireActivity().viewModelStore
}
