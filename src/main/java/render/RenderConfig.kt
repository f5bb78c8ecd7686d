package render

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.miberen.mapapp.TileLayerConfig
import org.mapsforge.map.rendertheme.ExternalRenderTheme
import org.mapsforge.map.rendertheme.XmlRenderTheme
import org.mapsforge.map.rendertheme.internal.MapsforgeThemes
import java.io.File

/**
 * The render settings of a Mapsforge layer: which render theme draws the map, one of the themes
 * built into Mapsforge or an XML theme file.
 */
class RenderConfig(ctx: Context) : TileLayerConfig {

    private val appContext: Context = ctx.applicationContext

    private var internalTheme: MapsforgeThemes = MapsforgeThemes.DEFAULT
    private var themeFile: File? = null

    private var callback: TileLayerConfig.InitCallback? = null

    /**
     * Selects the theme: the name of a built-in theme (e.g. "osmarender") or the path of an XML
     * theme file. Null, blank or unknown values select the default theme.
     */
    fun setTheme(theme: String?) {
        themeFile = null
        internalTheme = MapsforgeThemes.DEFAULT
        if (theme.isNullOrBlank()) return

        val f = File(theme)
        if (f.isFile) {
            themeFile = f
            return
        }
        MapsforgeThemes.values().find { it.name.equals(theme.trim(), ignoreCase = true) }?.let {
            internalTheme = it
        }
    }

    /** The theme for the renderer. */
    fun createRenderTheme(): XmlRenderTheme = themeFile?.let { ExternalRenderTheme(it) } ?: internalTheme

    /**
     * Keeps the callback that is told about changes and tells it the current configuration (or
     * the error when the theme file can not be read).
     */
    fun initialize(cb: TileLayerConfig.InitCallback) {
        callback = cb
        notifyChanged(appContext)
    }

    private fun notifyChanged(ctx: Context) {
        val cb = callback ?: return
        val f = themeFile
        if (f != null && !f.canRead()) {
            cb.onSelected("Theme file can not be read: ${f.absolutePath}")
        } else {
            cb.onPick(ctx, name)
        }
    }

    /** A selector for the built-in themes. */
    fun createView(activity: Activity, inflater: LayoutInflater): View? {
        val themes = MapsforgeThemes.values()
        val labels = themes.map { it.name.lowercase().replaceFirstChar { c -> c.uppercase() } }
        return Spinner(activity).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, labels)
            if (themeFile == null) setSelection(themes.indexOf(internalTheme))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                private var initialCall = true

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    if (initialCall) {
                        initialCall = false
                        return
                    }
                    val selected = themes[position]
                    if (themeFile == null && selected == internalTheme) return
                    themeFile = null
                    internalTheme = selected
                    notifyChanged(activity)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {}
            }
        }
    }

    /** Takes a theme file picked with [REQUEST_THEME_FILE]. */
    override fun onActivityResult(requestingActivity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != REQUEST_THEME_FILE || resultCode != Activity.RESULT_OK) return
        val path = data?.data?.path ?: return
        val f = File(path)
        if (f.isFile) {
            themeFile = f
            notifyChanged(requestingActivity)
        } else {
            callback?.onSelected("Theme file not found: $path")
        }
    }

    override fun getName(): String = themeFile?.nameWithoutExtension ?: internalTheme.name.lowercase()

    companion object {
        /** Request code for picking a theme file. */
        const val REQUEST_THEME_FILE = 4719
    }
}
