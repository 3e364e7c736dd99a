/*
 * Each property looks its view up again on every read, without caching. When the activity's layout
 * lacks the id, the read throws, because null cannot be returned for the non-null type.
 */
package kotlinx.android.synthetic.main.activity_rosaeducation

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.VideoView
import com.calvirio.R

/**
 * View accessors of layout activity_rosaeducation, in place of the old synthetic-views compiler plugin.
 */
val Activity.imgPlay: ImageView get() = findViewById(R.id.imgPlay)
val Activity.imgPause: ImageView get() = findViewById(R.id.imgPause)
val Activity.imgPlayVideo: ImageView get() = findViewById(R.id.imgPlayVideo)
val Activity.imgFullScreen: ImageView get() = findViewById(R.id.imgFullScreen)
val Activity.imgThumbNail: ImageView get() = findViewById(R.id.imgThumbNail)
val Activity.rlMediaControls: View get() = findViewById(R.id.rlMediaControls)
val Activity.rosaMediaView: VideoView get() = findViewById(R.id.rosaMediaView)
/**
 * The same name exists in other accessor packages; the import decides which one a caller gets.
 */
val Activity.seekBar: SeekBar get() = findViewById(R.id.seekBar)
