package app.bottomsheet

import android.view.View
import android.view.ViewGroup

/** Keeps a group of buttons inside one container (route types, route alternatives) and enables them together. */
class ButtonGroupCoordinator(private val container: ViewGroup) {

    private val buttons = ArrayList<View>()

    fun getContainer(): ViewGroup = container

    fun addButton(button: View) {
        buttons.add(button)
        container.addView(button)
    }

    fun removeAllButtons() {
        for (button in buttons) {
            container.removeView(button)
        }
        buttons.clear()
    }

    fun setEnabled(enabled: Boolean) {
        for (button in buttons) {
            button.isEnabled = enabled
        }
    }
}
