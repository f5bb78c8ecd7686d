package base

import androidx.fragment.app.DialogFragment

/**
 * Common base of the app's content fragments that are shown as dialogs (e.g. the recent routes
 * list, the string map info); being a DialogFragment they can also be embedded like any fragment.
 */
abstract class BaseFragment : DialogFragment()
