/*
 * Supplies the hosting activity's default ViewModel factory; requireActivity throws if the
 * fragment is not attached.
 */
package app.route

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

class ViewModelFactoryLambda(
    private val fragment: Fragment
) : () -> ViewModelProvider.Factory
{
    override fun invoke(): ViewModelProvider.Factory = fragment.requireActivity().defaultViewModelProviderFactory
}
