/*
 * Shows the app's help page from the assets in a WebView, with a right-side drawer holding an
 * expandable index read from a semicolon-separated CSV, a search field, a font-size control and
 * PDF printing. onCreate loads the index and the page, which may open at an anchor passed in the
 * intent. It also stores baseUrl, which the group and child click handlers extend with an anchor
 * to jump within the page. onCreateOptionsMenu assigns searchItem, which the back-key, home, and
 * menu-preparation handlers read, so the menu must exist before they run. fontSizeIndex is shared
 * by the font-size provider and onPause, which saves it so the next start restores it.
 */
package com.miberen.mapapp

import app.util.AssetPaths
import app.util.ErrorLog
import app.util.ErrorTextResolver
import app.util.FileUtils
import AppRes.AnimIds
import AppRes.IdRes
import AppRes.LayoutIds
import com.miberen.mapapp.ui.EdgeToEdge2

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageButton
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.view.ActionProvider
import androidx.core.view.MenuItemCompat
import androidx.drawerlayout.widget.DrawerLayout

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.text.DecimalFormat

import kotlin.concurrent.thread

class HelpActivity : AppCompatActivity(), ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener {

    /**
     * Find the help file in html format.
     * @return The relative path in the assets folder
     */
    private val helpHtmlPath: String
        get() {
            val assetManager = applicationContext.assets
            // Uses a localized asset name only if that asset actually exists; otherwise falls back
            // to the unlocalized help/help.html.
            val path = AssetPaths.localizedName("help/help", ".html")
            return if (AssetPaths.assetExists(assetManager, path)) path else "help/help.html"
        }

    /**
     * Find the help file in PDF format.
     * @return The relative path in the assets folder
     */
    private val helpPdfPath: String
        get() {
            val assetManager = applicationContext.assets
            // Same localized-or-default lookup as the HTML page, for the printable PDF that
            // printHelpPdf copies to the cache.
            val path = AssetPaths.localizedName("help/help", ".pdf")
            return if (AssetPaths.assetExists(assetManager, path)) path else "help/help.pdf"
        }

    /**
     * Get the help index.
     *
     * @return The relative path in the assets folder
     */
    private val indexCsvPath: String
        get() {
            val assetManager = applicationContext.assets
            // Same lookup for the index CSV; the index and the page are resolved independently of
            // each other.
            val path = AssetPaths.localizedName("help/index", ".csv")
            return if (AssetPaths.assetExists(assetManager, path)) path else "help/index.csv"
        }

    private lateinit var drawerLayout: DrawerLayout
    private lateinit var webview: WebView
    private lateinit var listIndex: ExpandableListView
    /**
     * Stays null until loadIndex succeeds; while it is null, both click handlers return false and
     * the list handles the click itself.
     */
    private var indexAdapter: ExpandableListAdapter? = null
    /**
     * The WebView's own default font size, read once in onCreate; it is the 100% reference for the
     * font-size control.
     */
    private var defaultFontSize = 0
    /**
     * One step of the font-size control, a quarter of the default size: a default of 16 gives
     * steps of 4.
     */
    private var fontScale = 0f
    /**
     * Signed step count from the default size, saved under "ft.sz_n". The button guards and
     * updateButtons keep it within -2..2.
     */
    private var fontSizeIndex = 0
    private lateinit var searchItem: MenuItem

    /**
     * Url of the help page; the anchors of the index entries are appended to it.
     */
    private var baseUrl: String? = null
    /**
     * The last submitted query, kept so the find listener can name it in the no-matches toast.
     */
    private var searchQuery: String = ""

    /**
     * Load the given file as stream into the index list.
     */
    private fun loadIndex(inStream: InputStream) {
        // Any exception while reading or parsing, including a malformed line, is logged and leaves
        // the list without an adapter.
        try {
            val groups = ArrayList<IndexGroup>()
            val reader = BufferedReader(InputStreamReader(inStream))
            reader.use {
                var str: String? = reader.readLine()
                var currentGroup: IndexGroup? = null
                while (str != null) {
                    val entry = IndexEntry(str)
                    // Level 0 starts a new group; any other level becomes a child of the most
                    // recent group. Children that appear before the first group are dropped
                    // because currentGroup is still null.
                    if (entry.level == 0) {
                        currentGroup = IndexGroup(entry.text, entry.anchor)
                        groups.add(currentGroup)
                    } else {
                        currentGroup?.children?.add(entry)
                    }

                    str = reader.readLine()
                }
            }

            indexAdapter = ExpandableListAdapter(layoutInflater, groups)
            listIndex.setAdapter(indexAdapter)
            listIndex.setOnChildClickListener(this)
            listIndex.setOnGroupClickListener(this)

            // Every group starts expanded, so the whole index is visible when the drawer opens.
            for (i in 0 until groups.size) {
                listIndex.expandGroup(i, true)
            }
        } catch (e: Exception) {
            ErrorLog.logException(e)
        }
    }

    /**
     * Print the given pdf file.
     */
    private fun printPdf(pdf: File) {
        val printManager = getSystemService(PRINT_SERVICE) as PrintManager
        // Monochrome A4 is only the default offered in the system print dialog; the user can
        // change it there.
        val attrBuilder = PrintAttributes.Builder()
        attrBuilder.setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
        attrBuilder.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        val attrs = attrBuilder.build()

        try {
            printManager.print(getString(R.string.printJobName), object: PrintDocumentAdapter() {
                override fun onLayout(
                    oldAttributes: PrintAttributes,
                    newAttributes: PrintAttributes,
                    cancellationSignal: CancellationSignal,
                    callback: LayoutResultCallback,
                    extras: Bundle
                ) {
                    // Reports cancellation back to the framework instead of finishing the layout.
                    if (cancellationSignal.isCanceled) {
                        callback.onLayoutCancelled()
                        return
                    }

                    // The PDF is passed through without being parsed, so its page count is
                    // reported as unknown. The true argument below tells the framework the content
                    // has changed.
                    val pdi = PrintDocumentInfo.Builder(getString(R.string.printJobName))
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                        .build()

                    callback.onLayoutFinished(pdi, true)
                }

                override fun onWrite(
                    pages: Array<out PageRange>,
                    destination: ParcelFileDescriptor,
                    cancellationSignal: CancellationSignal,
                    callback: WriteResultCallback
                ) {
                    // Copies the whole file regardless of the requested page ranges, and therefore
                    // reports ALL_PAGES as written.
                    try {
                        FileInputStream(pdf).use { input ->
                            FileOutputStream(destination.fileDescriptor).use { output -> input.copyTo(output) }
                        }
                        callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                    } catch (fnf: FileNotFoundException) {
                        ErrorLog.logException(fnf)
                        callback.onWriteFailed(fnf.message)
                    } catch (e: Exception) {
                        ErrorLog.logException(e)
                        callback.onWriteFailed(e.message)
                    }
                }
            }, attrs)
        } catch (e: Exception) {
            ErrorLog.logException(e)
            Toast.makeText(this, ErrorTextResolver.getErrorText(e, this), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Copies the help PDF file from the assets to the cache in a background thread,
     * then prints it or shows a warning if the copy is missing.
     */
    private fun printHelpPdf() {
        // Reading the asset and writing the cache file happen off the UI thread. The result is
        // checked back on the UI thread because Toast and PrintManager are used there.
        thread {
            val pdf = helpPdfPath
            // Fixed name in cacheDir, so each print request targets the same file.
            val pdfFile = File(cacheDir, "help.pdf")
            val inputStream = assets.open(pdf)
            FileUtils.writeStreamToFile(inputStream, pdfFile)
            runOnUiThread {
                if (!pdfFile.exists()) {
                    Toast.makeText(this, getString(R.string.fileMissing, pdfFile.name), Toast.LENGTH_SHORT).show()
                } else {
                    printPdf(pdfFile)
                }
            }
        }
    }

    override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        val entry = indexAdapter?.getChild(groupPosition, childPosition) as IndexEntry? ?: return false
        val url = baseUrl ?: return false
        webview.loadUrl("$url#${entry.anchor}")
        drawerLayout.closeDrawer(Gravity.RIGHT)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.help_activity)

        // Insets are applied to the content root only on devices where edge-to-edge is supported.
        if (EdgeToEdge2.isEdgeToEdgeSupported()) {
            EdgeToEdge2.applyInsets(findViewById(android.R.id.content))
            enableEdgeToEdge()
        }

        webview = findViewById(R.id.helpView)
        webview.settings.builtInZoomControls = false
        webview.webViewClient = PageFinishedClient()

        defaultFontSize = webview.settings.defaultFontSize
        // Example: a default size of 16 gives a step of 4, so step index 1 shows 20 (125%) and
        // step index -2 shows 8 (50%).
        fontScale = defaultFontSize.toFloat() / 4.0f
        // Restores the step index saved in onPause; the size is applied to the WebView only when
        // the font-size action view is created.
        fontSizeIndex = getPreferences(MODE_PRIVATE).getInt("ft.sz_n", 0)

        drawerLayout = findViewById(R.id.drawer_layout)
        drawerLayout.setScrimColor(Color.parseColor("#33000000"))
        listIndex = findViewById(R.id.index_list_view)

        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
            ab.setDisplayShowHomeEnabled(true)
        }

        // Optional anchor from the caller; without it the page opens at the top.
        val targetAnchor = intent.extras?.getString("helpAnchorId")
        loadIndex(assets.open(indexCsvPath))
        val htmlPath = helpHtmlPath
        // Kept without any anchor so the index click handlers can append their own.
        baseUrl = "file:///android_asset/${htmlPath}"
        webview.loadUrl("file:///android_asset/${htmlPath}${if (targetAnchor != null) "#$targetAnchor" else ""}")
        // Handle the result of the find method in the webview.
        webview.setFindListener { activeMatchOrdinal, numberOfMatches, isDoneCounting ->
            ErrorLog.logMessage("activeMatchOrdinal: $activeMatchOrdinal, " +
                    "numberOfMatches: $numberOfMatches, " +
                    "isDoneCounting: $isDoneCounting")

            // The listener can fire several times while counting, so the toast waits until
            // counting is done and no match was found.
            if (numberOfMatches == 0 && isDoneCounting) {
                Toast.makeText(this, getString(R.string.noMatches, searchQuery), Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The collapse-action-view flag lets the item expand into the SearchView set below; the
        // expand and collapse listeners react to that.
        val searchMenuItem = menu.add(Menu.NONE, OPT_MENU_SEARCH, Menu.NONE, R.string.searchTitle).setIcon(R.drawable.search)
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        val ab = supportActionBar!!
        // The non-null assertion requires an action bar when the menu is built; the SearchView
        // uses its themed context.
        val searchView = SearchView(ab.themedContext)
        searchView.setIconifiedByDefault(false)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // Blank queries are not consumed. Submitted ones start an asynchronous find whose
                // results arrive in the find listener set in onCreate.
                if (query.isBlank()) return false
                searchQuery = query
                webview.findAllAsync(query)
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Typing does nothing; searching happens only on submit.
                return false
            }
        })

        searchMenuItem.actionView = searchView
        // Stored for the back and home handlers and onPrepareOptionsMenu, which check or collapse
        // the search view.
        searchItem = searchMenuItem
        searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Collapsing removes the find highlights. Invalidating the menu reruns
            // onPrepareOptionsMenu, which shows the font chooser again.
            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                webview.clearMatches()
                invalidateOptionsMenu()
                return true
            }

            // Expanding hides the font chooser through menu invalidation, focuses the search field
            // and toggles the soft keyboard.
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                invalidateOptionsMenu()
                item.actionView?.requestFocus()
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
                return true
            }
        }
        )

        val fontSizeMenuItem = menu.add(Menu.NONE, OPT_MENU_FONTS_CHOOSER, Menu.NONE, "Fonts")
        // The provider builds the minus/label/plus view that drives fontSizeIndex.
        MenuItemCompat.setActionProvider(fontSizeMenuItem, FontSizeActionProvider(this))
        fontSizeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)


        menu.add(Menu.NONE, OPT_MENU_SHOW_CONTENTS, Menu.NONE, R.string.contentsTitle).setIcon(R.drawable.contents).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(Menu.NONE, OPT_MENU_PRINT, Menu.NONE, R.string.printTitle).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onGroupClick(parent: ExpandableListView, v: View, groupPosition: Int, id: Long): Boolean {
        // Works like onChildClick but uses the group's href, so tapping a group header jumps
        // instead of collapsing it.
        val entry = indexAdapter?.getGroup(groupPosition) as IndexGroup? ?: return false
        val url = baseUrl ?: return false
        webview.loadUrl("$url#${entry.href}")
        drawerLayout.closeDrawer(Gravity.RIGHT)
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            // Back first closes the drawer, then collapses search, and only then finishes with the
            // page transition. It always returns true, so the default back handling is never
            // reached.
            KeyEvent.KEYCODE_BACK -> {
                when {
                    drawerLayout.isDrawerOpen(Gravity.RIGHT) -> drawerLayout.closeDrawer(Gravity.RIGHT)
                    searchItem.isActionViewExpanded -> searchItem.collapseActionView()
                    else -> {
                        finish()
                        overridePendingTransition(AnimIds.page_transition_enter, AnimIds.page_transition_exit)
                    }
                }
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            OPT_MENU_SEARCH -> {
                searchItem.expandActionView()
                searchItem.actionView?.requestFocus()
                true
            }

            OPT_MENU_SHOW_CONTENTS -> {
                if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) drawerLayout.closeDrawer(Gravity.RIGHT) else drawerLayout.openDrawer(Gravity.RIGHT)
                true
            }

            OPT_MENU_PRINT -> {
                printHelpPdf()
                true
            }

            // Same order as the back key, but finishing here uses no custom transition.
            android.R.id.home -> {
                when {
                    drawerLayout.isDrawerOpen(Gravity.RIGHT) -> drawerLayout.closeDrawer(Gravity.RIGHT)
                    searchItem.isActionViewExpanded -> searchItem.collapseActionView()
                    else -> finish()
                }
                true
            }

            else -> false
        }
    }

    override fun onPause() {
        super.onPause()
        // Saved on every pause so the chosen step survives restarts.
        getPreferences(MODE_PRIVATE).edit().putInt("ft.sz_n", fontSizeIndex).apply()
    }

    override fun onPrepareOptionsMenu(menu: Menu) : Boolean {
        // The font chooser is hidden while the search view is expanded.
        menu.findItem(OPT_MENU_FONTS_CHOOSER).isVisible = !searchItem.isActionViewExpanded
        return true
    }

    /**
     * The `WebViewClient` of the help page.
     */
    class PageFinishedClient : WebViewClient()

    /**
     * Helper class that will be used as adapter in the `ExpandableListView`.
     */
    private class ExpandableListAdapter(private val inflater: LayoutInflater, private val itemGroups: ArrayList<IndexGroup>) : BaseExpandableListAdapter() {

        /**
         * @see android.widget.ExpandableListAdapter.getChild
         */
        override fun getChild(groupPosition: Int, childPosition: Int): Any = itemGroups[groupPosition].children[childPosition]

        /**
         * Get the child view.
         *
         * @see android.widget.ExpandableListAdapter.getChildView
         */
        override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, v: View?, parent: ViewGroup): View {
            // Each child view's root is a TextView. A recycled view reuses the ViewHolder stored
            // in its tag, so only the text is reset.
            val entry = itemGroups[groupPosition].children[childPosition]

            val view: View
            val holder: ViewHolder
            if (v == null) {
                val textView = inflater.inflate(R.layout.help_index_entry, parent, false) as TextView
                holder = ViewHolder(textView)
                textView.tag = holder
                view = textView
            } else {
                holder = v.tag as ViewHolder
                view = v
            }

            holder.tv.text = entry.text
            return view
        }

        /**
         * @see android.widget.ExpandableListAdapter.getChildId
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long = childPosition.toLong()

        /**
         * @see android.widget.ExpandableListAdapter.getChildTypeCount
         */
        override fun getChildTypeCount(): Int = 1

        /**
         * @see android.widget.ExpandableListAdapter.getChildrenCount
         */
        override fun getChildrenCount(groupPosition: Int): Int = itemGroups[groupPosition].children.size

        /**
         * @see android.widget.ExpandableListAdapter.getGroup
         */
        override fun getGroup(groupPosition: Int): Any = itemGroups[groupPosition]

        /**
         * @see android.widget.ExpandableListAdapter.getGroupCount
         */
        override fun getGroupCount(): Int = itemGroups.size

        /**
         * Get the group view. If it already exists in the optional view param then the views
         * of the parent view can be re-used.
         *
         * @see android.widget.ExpandableListAdapter.getGroupView
         */
        override fun getGroupView(groupPosition: Int, isExpanded: Boolean, v: View?, parent: ViewGroup): View {

            val view: View
            val holder: ViewHolder
            if (v == null) {
                // Inflated without a parent, unlike child views; the recycling logic is the same.
                val textView = inflater.inflate(R.layout.help_index_group, null) as TextView
                holder = ViewHolder(textView)
                textView.tag = holder
                view = textView
            } else {
                holder = v.tag as ViewHolder
                view = v
            }

            val entry = getGroup(groupPosition) as IndexGroup
            holder.tv.text = entry.title
            return view
        }

        /**
         * @see android.widget.ExpandableListAdapter.getGroupId
         */
        override fun getGroupId(groupPosition: Int): Long = groupPosition.toLong()

        /**
         * @see android.widget.ExpandableListAdapter.hasStableIds
         */
        override fun hasStableIds(): Boolean = true

        /**
         * @see android.widget.ExpandableListAdapter.isChildSelectable
         */
        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean = true

        /**
         * To avoid the calls `findViewById` we simply put the found instance in the associated Tag.
         * @param tv The text view for the view.
         */
        private class ViewHolder(val tv: TextView)
    }

    /**
     * A collapsible index entry.
     */
    class IndexGroup(val title: String, val href: String) {
        /**
         * Filled by loadIndex with the non-zero-level lines that follow this group's line.
         */
        val children = ArrayList<IndexEntry>()
    }

    /**
     * Quick hack to parse index entries.
     * @param csvLine The raw csv line.
     */
    class IndexEntry(csvLine: String) {
        val text: String
        val anchor: String
        val level: Int
        init {
            // Splits on semicolons and drops trailing empty fields. Fields are text, anchor and
            // optional level. For example, "Maps;maps" has no level, so the level defaults to 1 (a
            // child). A line with fewer than two fields throws here, and loadIndex then abandons
            // the whole index.
            val parsed = csvLine.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            text = parsed[0]
            anchor = parsed[1]
            // A missing or non-numeric level is logged and treated as 1, so such lines become
            // children.
            level = try{ parsed[2].toInt() } catch (e: Exception) { ErrorLog.logException(e); 1 }
        }
        override fun toString(): String = "$text ($anchor)"
    }

    /**
     * The `ActionProvider` to change the font size.
     */
    private inner class FontSizeActionProvider(context: Context) : ActionProvider(context) {

        private lateinit var tv: TextView
        private lateinit var decBt: ImageButton
        private lateinit var incBt: ImageButton
        private val percentFormat = DecimalFormat("###%")

        override fun onCreateActionView(): View {
            // Inflates with the platform Theme so the action view is styled independently of the
            // activity theme.
            val themedInflater = layoutInflater.cloneInContext(ContextThemeWrapper(this@HelpActivity, android.R.style.Theme))
            val layoutId = LayoutIds.fontSizeAction
            val v = themedInflater.inflate(layoutId, null)
            tv = v.findViewById(IdRes.sizeLabel)
            decBt = v.findViewById(IdRes.decButton)
            decBt.setOnClickListener {
                // Allows decrementing only while the index is at least -1, so the lowest value
                // reached is -2.
                if (fontSizeIndex < -FONT_SCALE_LIMIT) return@setOnClickListener
                fontSizeIndex--
                applyFontSize(fontSizeIndex)
            }
            incBt = v.findViewById(IdRes.incButton)
            incBt.setOnClickListener {
                // Allows incrementing only while the index is at most 1, so the highest value
                // reached is 2.
                if (fontSizeIndex > FONT_SCALE_LIMIT) return@setOnClickListener
                fontSizeIndex++
                applyFontSize(fontSizeIndex)
            }
            applyFontSize(fontSizeIndex)
            return v
        }

        private fun applyFontSize(fontSizeIndex: Int) {
            // Example: default 16 and step 4 at index 2 gives 24. The label below then shows 24/16
            // formatted with "###%" as 150%.
            val displayedSize = (defaultFontSize + fontSizeIndex * fontScale).toInt()
            webview.settings.defaultFontSize = displayedSize
            tv.text = percentFormat.format(displayedSize.toFloat() / defaultFontSize.toFloat())
            updateButtons()
        }

        private fun updateButtons() {
            // Disables a button once the index reaches -2 or 2, matching the click guards.
            decBt.isEnabled = fontSizeIndex >= -FONT_SCALE_LIMIT
            incBt.isEnabled = fontSizeIndex <= FONT_SCALE_LIMIT
        }
    }

    companion object {
        /**
         * Step bound used by the button guards; with their comparisons, the index ranges from -2
         * to 2.
         */
        const val FONT_SCALE_LIMIT = 1

        /**
         * Item IDs for the options menu added in onCreateOptionsMenu and dispatched in
         * onOptionsItemSelected and onPrepareOptionsMenu.
         */
        const val OPT_MENU_PRINT = 4
        const val OPT_MENU_FONTS_CHOOSER = 2
        const val OPT_MENU_SEARCH = 3
        const val OPT_MENU_SHOW_CONTENTS = 1
    }
}
