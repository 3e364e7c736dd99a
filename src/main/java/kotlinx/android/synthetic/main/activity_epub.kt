package kotlinx.android.synthetic.main.activity_epub

import android.app.Activity
import android.webkit.WebView
import com.calvirio.R

/**
 * View accessors of layout activity_epub, in place of the old synthetic-views compiler plugin.
 */
val Activity.epubWebview: WebView get() = findViewById(R.id.epubWebview)
