/*
 * Shows a page for entering a capabilities URL, prefilled from the activity's preferences, and
 * marks the page dirty on each edit. On submit it trims the text and fetches on the IO dispatcher
 * with CapsInfoFetcher. Back on the main thread it either stores the URL and the result in the
 * activity-scoped view model or shows an error, then reports the outcome through the callback.
 * onCreateView must run before submitCaps or getCapsInput, because both read the lateinit field.
 */
package app.caps

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.compose.runtime.internal.StabilityInferred
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.util.ErrorLog
import com.miberen.mapapp.ResourceIdBlockA
import com.miberen.mapapp.ResourceIdBlockE
import com.miberen.mapapp.ResourceIds
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import wms.CapsInfoFetcher

@StabilityInferred(parameters = 0)
class CapsInputFragment : BaseCapsFragment() {

    override val titleRes: Int
        get() = ResourceIdBlockE.capsTitle

    override val hintRes: Int
        get() = ResourceIdBlockE.capsHint

    /**
     * Scoped to the host activity, so other pages can read the URL and info set here.
     */
    private val capsViewModel: CapsViewModel by activityViewModels()

    lateinit var etCaps: TextInputEditText

    private lateinit var tvError: TextView

    fun getCapsInput(): TextInputEditText = etCaps

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val v = inflater.inflate(ResourceIdBlockA.fragmentCapsInput, container, false)

        etCaps = v.findViewById(ResourceIds.etCaps)
        tvError = v.findViewById(ResourceIds.tvError)

        // Restore last used caps url
        val lastUrl = activity?.getPreferences(Context.MODE_PRIVATE)?.getString("lastSucCapsUrl", null)
        if (lastUrl != null && !lastUrl.isBlank()) {
            // The stored value is set before the watcher below is attached, so restoring it does
            // not mark the page dirty.
            etCaps.setText(lastUrl.trim())
        }

        etCaps.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                setDirty(true)
            }
        })

        return v
    }

    override fun canSubmit() = isInputReady()

    override fun submitCaps(cb: (PageResult) -> Unit) {
        val capsUrl = etCaps.text.toString().trim()
        // Bound to the view lifecycle, so destroying the view cancels the fetch and the UI updates
        // that follow it.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val def = withContext(Dispatchers.IO) {
                    val fetcher = CapsInfoFetcher()
                    fetcher.fetch(capsUrl)
                }
                // A null result counts as a failed submit, with a fixed error text.
                if (def == null) {
                    tvError.text = "CapsInfo is null"
                    cb.invoke(PageResult(false))
                } else {
                    tvError.text = ""
                    capsViewModel.setUrl(capsUrl)
                    capsViewModel.setCapsInfo(def)

                    // Cleared only after a successful fetch, so the page stays clean until the
                    // next edit.
                    setDirty(false)

                    hideSoftInput(etCaps)

                    cb.invoke(PageResult(true))
                }
            } catch (e: Exception) {
                // Rethrown so that cancellation propagates; in that case the callback is not
                // invoked.
                if (e is CancellationException) throw e
                ErrorLog.logException(e)
                tvError.text = buildErrorText(e)
                cb.invoke(PageResult(false))
            }
        }
    }

    private fun buildErrorText(e: Exception): String {
        // Uses the localized message when present, else the plain message; if both are null, only
        // the base error string is shown.
        val msg: String? = if (e.localizedMessage != null) e.localizedMessage else e.message

        val sb = StringBuilder(getString(AppRes.CommonStrings.errorMessage))
        // For example, a message of "timeout" gives the base string followed by ": timeout".
        if (msg != null) {
            sb.append(": $msg")
        }

        return sb.toString()
    }

    private fun hideSoftInput(view: View) {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        if(imm.isActive) {
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
