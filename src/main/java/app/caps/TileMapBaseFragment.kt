package app.caps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.miberen.mapapp.TileMapPreviewFragment

/**
 * Wizard page with a map preview ([mapPreview], a child [TileMapPreviewFragment] of the page's layout).
 */
abstract class TileMapBaseFragment : BaseCapsFragment() {

    /** Layout of the page (0: the subclass makes its views itself). */
    open val layoutId: Int = 0

    lateinit var mapPreview: TileMapPreviewFragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return if (layoutId != 0) inflater.inflate(layoutId, container, false) else null
    }
}
