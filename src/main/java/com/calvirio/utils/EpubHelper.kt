/*
 * Extracts an EPUB archive off the main thread and, when extraction returns a directory, starts
 * the reader activity in a new task with that directory's path after its last cache/ segment. It
 * returns whether the activity was started.
 */
package com.calvirio.utils

import android.content.Intent
import com.calvirio.ZimmerApplication
import com.calvirio.education.EpubActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object EpubHelper {

    @JvmStatic
    suspend fun open(path: String): Boolean {
        val localPath = withContext(Dispatchers.Default) {
            val unzipped = unzip(File(path))
            unzipped?.split("cache/")?.lastOrNull()
        }

        if (localPath != null) {
            Intent(ZimmerApplication.getApp(), EpubActivity::class.java).also {
                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                it.putExtra("com.calvirio.education.path", localPath)
                ZimmerApplication.getApp().startActivity(it)
            }
        }

        return localPath != null
    }
}
