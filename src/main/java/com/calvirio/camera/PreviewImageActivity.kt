package com.calvirio.camera

import android.graphics.Bitmap
import android.widget.ImageView
import android.widget.TextView
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.utils.ImageHelper

class PreviewImageActivity : ZimmerActivity() {

    /**
     * Inflated into the base content frame by the parent onCreate.
     */
    override val viewResID: Int = R.layout.activity_preview_image
    /**
     * Shows the image at the localFilePath extra, rotated by the image helper, and leaves through
     * back when there is no path or no bitmap.
     */
    override fun onInitialize() {
        findViewById<TextView?>(R.id.txtPreviewCancel)?.setOnClickListener { onBackPressed() }
        val photoPath = intent.getStringExtra("localFilePath")
        var imageBitmap: Bitmap? = null
        if (photoPath != null) imageBitmap = ImageHelper.rotate(photoPath)?.apply {
            findViewById<ImageView?>(R.id.previewImageIV)?.setImageBitmap(this)
        }
        // Also reached when the path extra is missing, since imageBitmap then stays null.
        if (imageBitmap == null) onBackPressed()
    }
}
