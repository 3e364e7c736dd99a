/*
 * Many property names are the same as in the activity_rosaeducation package, and a caller picks
 * one set by the package it imports. Both sets resolve ids through R, so the same name finds the
 * same id. Reads call findViewById every time, so code that updates a view often, such as seekBar
 * during playback, repeats the lookup on each call.
 */
package kotlinx.android.synthetic.main.activity_routine_excercise

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import com.calvirio.R

/**
 * View accessors of layout activity_routine_excercise, in place of the old synthetic-views compiler plugin.
 */
val Activity.imgPlay: ImageView get() = findViewById(R.id.imgPlay)
/**
 * Same id as the rosaeducation accessor of this name.
 */
val Activity.imgPause: ImageView get() = findViewById(R.id.imgPause)
val Activity.imgPlayVideo: ImageView get() = findViewById(R.id.imgPlayVideo)
val Activity.imgFullScreen: ImageView get() = findViewById(R.id.imgFullScreen)
val Activity.imgLoop: ImageView get() = findViewById(R.id.imgLoop)
val Activity.activeImgLoop: ImageView get() = findViewById(R.id.activeImgLoop)
val Activity.imgVideoSkip: ImageView get() = findViewById(R.id.imgVideoSkip)
val Activity.imgThumbNail: ImageView get() = findViewById(R.id.imgThumbNail)
val Activity.txtPlayVideo: TextView get() = findViewById(R.id.txtPlayVideo)
val Activity.txtExerciseName: TextView get() = findViewById(R.id.txtExerciseName)
val Activity.txtAssignedReps: TextView get() = findViewById(R.id.txtAssignedReps)
val Activity.btnNextExercise: Button get() = findViewById(R.id.btnNextExercise)
val Activity.btnEnterReps: Button get() = findViewById(R.id.btnEnterReps)
val Activity.rlMediaControls: View get() = findViewById(R.id.rlMediaControls)
val Activity.seekBar: SeekBar get() = findViewById(R.id.seekBar)
val Activity.mediaUrl: VideoView get() = findViewById(R.id.mediaUrl)
