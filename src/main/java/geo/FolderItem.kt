package geo

import app.overlay.ListProvider

open class FolderItem
constructor(
    override var id: Long,
    name: String?,
    var selectable: Boolean
) : Identifiable {
    private var properties: MutableMap<String, Any>? = null
    var name: String = ""
    var parentId: Long = -1
    var hasChildren: Boolean = false

    init {
        this.name = name?.trim() ?: ""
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
        fun buildItemList(dbItemProvider: ListProvider, rootFolderLabel: String = "-"): ArrayList<FolderItem> {
            val items: Collection<FolderItem> = dbItemProvider.items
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
