package app.util

/**
 * An undoable edit kept by [UndoStack]: [execute] does it, [undo] takes it back, [redo] does it
 * again (by default the same as [execute]). [description] names it in the undo/redo labels.
 */
abstract class MapAction {

    /** Does the edit; by default calls [apply]. */
    open fun execute() {
        apply()
    }

    /** The edit itself, for actions that do not override [execute]. */
    open fun apply() {
    }

    abstract fun undo()

    open fun redo() {
        execute()
    }

    open val description: String?
        get() = null
}

/** The element type of [UndoStack]. */
typealias Command = MapAction
