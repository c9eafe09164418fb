// Stand-in for the Huawei and ONE store apps' content providers (no such store is on this
// machine): one small provider that answers, under each store's authority, with the row of
// referrer or advertising-id columns that was put into it for that authority.
package storeprovider

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.util.concurrent.ConcurrentHashMap

class StoreProvider : ContentProvider() {
    companion object {
        /** The row each authority answers with, by column name. */
        val rows = ConcurrentHashMap<String, Map<String, Any?>>()
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val row = rows[uri.authority ?: return null] ?: return null
        return MatrixCursor(row.keys.toTypedArray()).apply { addRow(row.values.toTypedArray()) }
    }

    override fun onCreate() = true

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
}
