/*
 * A named node in a folder tree with an id, a parent id (-1 until set), a selectable flag and an
 * optional key/value property map. Names are always trimmed, and null is stored as "". The
 * companion turns a ListProvider's items into a picker list headed by a root entry with id -1, and
 * turns item lists into id arrays.
 */
package geo

import app.overlay.ListProvider

open class FolderItem
constructor(
    override var id: Long,
    name: String?,
    var selectable: Boolean
) : Identifiable {
    private var properties: MutableMap<String, Any>? = null
    // The JvmName annotations give the property accessors distinct JVM names, so they do not clash
    // with the explicit getName, setName and setHasChildren methods.
    @get:JvmName("nameValue")
    @set:JvmName("nameValue")
    var name: String = ""
    var parentId: Long = -1

    @set:JvmName("hasChildrenValue")
    var hasChildren: Boolean = false

    /** Same as reading [name]. */
    fun getName(): String = name

    /** Sets [name] (trimmed; null gives ""). */
    fun setName(newName: String?) {
        name = newName?.trim() ?: ""
    }

    fun setHasChildren(value: Boolean) {
        hasChildren = value
    }

    init {
        // The constructor parameter name shadows the property here, so the trimmed argument
        // replaces the "" initializer.
        this.name = name?.trim() ?: ""
    }

    /** The item's properties (same as [getProperties]). */
    protected var propertiesMap: MutableMap<String, Any>?
        get() = properties
        set(value) {
            properties = value
        }

    protected fun setProperties(properties: MutableMap<String, Any>?) {
        this.properties = properties
    }

    protected fun getProperties(): MutableMap<String, Any>? {
        return properties
    }

    fun getProperty(key: String): Any? {
        return if (properties == null) {
            null
        }
        else properties?.get(key)
    }

    fun hasProperty(key: String): Boolean {
        return properties != null && properties!!.containsKey(key)
    }

    /** True if a "length" property (e.g. the distance from the current location) is set. */
    fun hasLength(): Boolean = hasProperty("length")

    // The map is created on the first write. Until then getProperty returns null and hasProperty
    // returns false for every key.
    fun setProperty(key: String, data: Any) {
        if (properties == null) {
            properties = HashMap()
        }
        properties!![key] = data
    }

    override fun toString(): String {
        return name
    }

    companion object {
        /**
         * If the provider has no items, the result is empty and has no root entry. The cast is
         * unchecked, so non-FolderItem elements only fail later, when they are read as FolderItem.
         */
        fun buildItemList(dbItemProvider: ListProvider, rootFolderLabel: String = "-"): ArrayList<FolderItem> {
            @Suppress("UNCHECKED_CAST")
            val items: Collection<FolderItem> = dbItemProvider.items as Collection<FolderItem>
            val folderItems = ArrayList<FolderItem>()
            if (items.isNotEmpty()) {
                folderItems.add(FolderItem(
                    -1,
                    rootFolderLabel,
                    true
                ))
                folderItems.addAll(items)
            }
            return folderItems
        }

        /** The folders of [dbItemProvider] for a folder picker, headed by a root entry (see [buildItemList]). */
        fun loadFolders(dbItemProvider: ListProvider): ArrayList<FolderItem> = buildItemList(dbItemProvider)

        fun getFolders(dbItemProvider: ListProvider): ArrayList<FolderItem> = buildItemList(dbItemProvider)

        /**
         * Returns null rather than an empty array for both null and empty input.
         */
        fun toIdArray(folders: List<FolderItem>?): LongArray? {
            if (folders == null || folders.isEmpty()) return null
            val result = LongArray(folders.size)
            for (i in result.indices) {
                result[i] = folders[i].id
            }
            return result
        }
    }
}
