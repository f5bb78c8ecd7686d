package app.caps

import androidx.fragment.app.Fragment
import app.res.CommonStrings

/**
 * One page of a wizard hosted by [BaseInfoFragment]: it is asked whether it may be submitted, then submitted;
 * the [PageResult] tells the host whether to go on, stay or finish.
 */
abstract class BaseCapsFragment : Fragment() {

    /** Title of the page (0: none). */
    open val titleRes: Int = 0

    /** Hint shown with the page (0: none). */
    open val hintRes: Int = 0

    private var dirty = false

    private var dataLoaded = false

    open fun getTitleResId(): Int = titleRes

    /** Label of the host's submit button for this page. */
    open fun getButtonLabelRes(): Int = CommonStrings.next

    open fun isReady(): Boolean = true

    open fun canSkip(): Boolean = false

    open fun canSubmit(): Boolean = isInputReady()

    /** True while the page shows its views. */
    fun isInputReady(): Boolean = view != null

    fun setDirty(dirty: Boolean) {
        this.dirty = dirty
    }

    fun isDirty(): Boolean = dirty

    /** Called by the host when the page is to be submitted. */
    open fun validateAndProceed(callback: (PageResult) -> Unit) = loadPage(callback)

    open fun loadPage(cb: (PageResult) -> Unit) = submitCaps(cb)

    open fun submitCaps(cb: (PageResult) -> Unit) = onSubmit(cb)

    open fun onSubmit(cb: (result: PageResult) -> Unit) {
        cb(PageResult(true))
    }

    /** Loads the page's data; called once, the first time the page is shown. */
    open fun loadData() {}

    override fun onResume() {
        super.onResume()
        if (!dataLoaded) {
            dataLoaded = true
            loadData()
        }
        (parentFragment as? BaseInfoFragment<*>)?.onPageShown(this)
    }
}
