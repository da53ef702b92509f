/*
 * Initializes Kotpref with the application context when Android creates this provider, before any
 * activity runs. The query, getType and insert methods return null, and delete and update return
 * 0, so the provider serves no data.
 */
package com.chibatching.kotpref

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

internal class KotprefInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        // The !! throws if the provider has no context attached yet.
        val context: Context = context!!
        Kotpref.init(context.applicationContext)
        // Returning true tells Android the provider loaded successfully.
        return true
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = 0
}
