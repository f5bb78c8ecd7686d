package app.util

/**
 * A stack to handle undo/redo operations.
 */
class UndoStack(private val undoPrefix: String?, private val redoPrefix: String?) {

    /**
     * Callback for history changes.
     */
    interface ChangeListener {
        /**
         * Called when there was a change happened to the [UndoStack].
         */
        fun onHistoryChanged()
    }

    /** True, if the [UndoStack] has an undo history entry. */
    val canUndo: Boolean
        get() = index > 0

    /** True, if the [UndoStack] has a redo history entry. */
    val canRedo: Boolean
        get() = index < operations.size

    /** True, if the [UndoStack] has history entries and the current position is not at the start. */
    val hasHistory: Boolean
        get() = operations.size > 0 && index != 0

    /**
     * Executes an operation and puts it on the [UndoStack], discarding all redo entries.
     */
    fun execute(op: Command) {
        val size = operations.size
        if (index < size) {
            for (i in index until size) {
                operations.removeAt(index)
            }
        }
        op.execute()
        operations.add(op)
        index++
        notifyListener()
    }

    /**
     * Undo the operation on top of the [UndoStack].
     */
    fun undo(): Boolean {
        if (canUndo) {
            index--
            val op = operations[index]
            op.undo()
            notifyListener()
            return true
        }
        return false
    }

    /**
     * Redo the operation on top of the [UndoStack].
     */
    fun redo(): Boolean {
        if (canRedo) {
            val op = operations[index]
            index++
            op.redo()
            notifyListener()
            return true
        }
        return false
    }

    /**
     * Clear the history.
     */
    fun clear() {
        operations.clear()
        index = 0
        notifyListener()
    }

    /**
     * Set the [ChangeListener].
     */
    fun setListener(listener: ChangeListener?) {
        this.listener = listener
    }

    /**
     * Get the label for the undo task.
     */
    val undoLabel: String?
        get() =
            if (index > 0 && undoPrefix != null) {
                StringBuilder(undoPrefix).apply {
                    operations[index - 1].description?.also {
                        append(" ").append(it)
                    }
                }.toString()
            } else undoPrefix

    /**
     * Get the label for the redo task.
     */
    val redoLabel: String?
        get() =
            if (index < operations.size && redoPrefix != null) {
                StringBuilder(redoPrefix).apply {
                    operations[index].description?.also {
                        append(" ").append(it)
                    }
                }.toString()
            } else redoPrefix

    private fun notifyListener() {
        listener?.onHistoryChanged()
    }

    private val operations = ArrayList<Command>()
    private var index: Int = 0
    private var listener: ChangeListener? = null
}
