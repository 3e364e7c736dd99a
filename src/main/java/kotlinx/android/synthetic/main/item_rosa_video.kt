package kotlinx.android.synthetic.main.item_rosa_video.view

import android.view.View
import android.widget.TextView
import com.calvirio.R

/**
 * View accessors of layout item_rosa_video, in place of the old synthetic-views compiler plugin.
 */
val View.txtVideoTitle: TextView get() = findViewById(R.id.txtVideoTitle)
val View.txtVideoTime: TextView get() = findViewById(R.id.txtVideoTime)
val View.videoContainer: View get() = findViewById(R.id.videoContainer)
