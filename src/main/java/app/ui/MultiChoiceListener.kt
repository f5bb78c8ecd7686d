package app.ui

/**
 * Gets the choices of [MultiChoiceDialog] and [TimedMultiChoiceDialogFragment]: the dialog's
 * action and the values (or positions) of the checked items. Implemented by the target fragment
 * or the hosting activity.
 */
interface MultiChoiceListener {
    fun onMultiChoiceResult(action: Int, selected: IntArray)

    fun onMultiSelect(action: Int, selected: IntArray) = onMultiChoiceResult(action, selected)
}
