/*
 * Plays one routine exercise's video and records how many reps or minutes the user completed.
 * onInitialize reads the exercise from the intent extras and wires every control to onClick. It
 * then starts two lifecycle-scoped loads from AprimoFileRepository: a thumbnail bitmap, and the
 * video file, whose path becomes uri and feeds the VideoView. The playback position is kept in
 * RoutineSingleton across onPause, onResume and the full-screen activity, and clearFilesAndFinish
 * discards it. A count confirmed in the bottom number picker is written to ExerciseLocalDatabase
 * when Next is pressed, while a video load error writes "-1" for the set instead.
 */
package com.calvirio.routines

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.icu.text.NumberFormat
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.ImageView
import android.widget.MediaController
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.ZimmerApplication
import com.calvirio.utils.AprimoFileRepository
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.FileCacheError
import com.calvirio.utils.FileResult
import com.calvirio.utils.FullScreenMediaController
import com.calvirio.utils.Global
import com.calvirio.utils.TouchAware

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation

import kotlinx.android.synthetic.main.activity_routine_excercise.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.singleOrNull

class RoutineExerciseActivity : ZimmerActivity(), View.OnClickListener, TouchAware {

    override val viewResID: Int = R.layout.activity_routine_excercise
    override val viewType: ViewType = ViewType.CURVED_HEADER
    private var localDatabase: ExerciseLocalDatabase? = null
    private var mediaController: MediaController? = null
    /**
     * Identifies the set that completeExercise updates, both for a confirmed count and for the
     * "-1" written on a video error.
     */
    private var setId: String? = null
    /**
     * Assigned count from the "reps" extra, 0 when the extra is absent; it is the picker maximum
     * and the assigned figure in every label.
     */
    private var repsCount: Int = 0
    /**
     * -1 means no count has been confirmed with Done yet. Any value >= 0 is the confirmed count,
     * bounded by repsCount because the picker range is 0..repsCount.
     */
    private var numberPickerRepsCount: Int = -1
    /**
     * Null until the video file loads; reused to restart a looping video and passed to the
     * full-screen activity.
     */
    private var uri: Uri? = null
    /**
     * Only the exact value "Minutes" switches the labels to minutes; any other value, including
     * null, uses the reps wording.
     */
    private var unit: String? = null

    override fun onInitialize() {
        val exerciseName = intent.getStringExtra("exerciseName")
        val videoUrl = intent.getStringExtra("url")
        val thumbNailUrl = intent.getStringExtra("thumbnailUrl")
        val strCount = intent.getStringExtra("reps")
        // A missing extra gives 0, so the picker then allows only 0.
        repsCount = strCount?.toInt()?:0
        setId = intent.getStringExtra("setId")
        unit = intent.getStringExtra("unit")

        imgPlay?.setOnClickListener(this)
        imgFullScreen?.setOnClickListener(this)
        activeImgLoop?.setOnClickListener(this)
        imgPlayVideo?.setOnClickListener(this)
        imgVideoSkip?.setOnClickListener(this)
        imgPause?.setOnClickListener(this)
        imgLoop?.setOnClickListener(this)
        btnNextExercise?.setOnClickListener(this)
        btnEnterReps?.setOnClickListener(this)

        txtExerciseName?.text = exerciseName
        // Starts in the assigned state, which also hides Next until a count is picked.
        setAssignedText(repsCount, 0, true)
        localDatabase = ExerciseLocalDatabase(this)

        // The thumbnail load is skipped for a null or empty URL; the video load always runs.
        if (!TextUtils.isEmpty(thumbNailUrl)) {
            getThumbNail(thumbNailUrl)
        }
        getVideoFile(videoUrl)

        mediaUrl?.setMediaController(mediaController)

        // The controller starts hidden, and the layout's own controls and seek bar are hidden
        // below until the first play.
        mediaController = FullScreenMediaController(this).apply {
            setAnchorView(mediaUrl)
            visibility = View.GONE
        }
        mediaUrl?.setMediaController(mediaController)

        rlMediaControls?.visibility = View.GONE

        seekBar?.visibility = View.GONE

        // The seek bar counts whole seconds: a 95,400 ms video gives max 95. The per-second ticker
        // begins only once the video is prepared.
        mediaUrl?.setOnPreparedListener {
            mediaUrl?.let {
                val duration: Int = it.duration
                seekBar?.max = duration / 1000
            }
            seekBar?.postDelayed(onEverySecond, 1000)
        }

        // Default end-of-video handling shows the play buttons again and stops and zeroes the seek
        // bar. The activeImgLoop branch reinstalls this same handling when looping is switched
        // off.
        mediaUrl?.setOnCompletionListener {
            imgPlay?.visibility = View.VISIBLE
            txtPlayVideo?.visibility = View.VISIBLE
            imgPlayVideo?.visibility = View.VISIBLE
            imgPause?.visibility = View.GONE
            seekBar?.removeCallbacks(onEverySecond)
            seekBar?.progress = 0
            seekBar?.invalidate()
        }

        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })

        setToolbarBackground(R.drawable.gradient)

    }

    // Moves the seek bar along with the video once per second while it is playing
    private val onEverySecond: Runnable = object : Runnable {
        // Integer division truncates, so 2,999 ms shows as 2. The runnable reposts itself only
        // while playing, so a pause or the end of the video ends the chain, and each play action
        // posts it again.
        override fun run() {
            mediaUrl?.let {
                val currentPosition: Int = it.currentPosition
                seekBar?.progress = currentPosition / 1000
            }

            if (mediaUrl?.isPlaying == true) {
                seekBar?.postDelayed(this, 1000)
            }
        }
    }

    private fun getThumbNail(thumbNailUrl: String) {
        // launchWhenStarted suspends the block whenever the activity is below STARTED, so the
        // bitmap is only applied while the activity is visible.
        lifecycleScope.launchWhenStarted {
            // Decoding runs on Dispatchers.Default through flowOn, and a failed load maps to null.
            // singleOrNull gives null when the flow emits nothing or more than one value, and the
            // image is then left unchanged.
            val file: Bitmap?  = AprimoFileRepository.loadFile(thumbNailUrl).map {
                if(it is FileResult.Success) {
                    BitmapFactoryInstrumentation.decodeFile(it.path)
                }
                else {
                    null
                }
            }.flowOn(Dispatchers.Default).singleOrNull()
            file?.let {
                imgThumbNail?.setImageBitmap(it)
                imgThumbNail?.scaleType = ImageView.ScaleType.FIT_CENTER
            }
        }
    }

    /**
     * Dispatches on the view id. Most branches swap a pair of icons (imgPause/imgPlayVideo or
     * imgLoop/activeImgLoop) alongside the player call.
     */
    override fun onClick(v: View) {
        when (v.id) {
            // Switches looping off: shows imgLoop again, starts playback and the ticker, and
            // replaces the restart-on-completion listener with the default end handling.
            R.id.activeImgLoop -> {
                activeImgLoop?.visibility = View.GONE
                imgLoop?.visibility = View.VISIBLE
                mediaUrl?.start()
                seekBar?.postDelayed(onEverySecond, 1000)
                mediaUrl?.setOnCompletionListener {
                    imgPlay?.visibility = View.VISIBLE
                    txtPlayVideo?.visibility = View.VISIBLE
                    imgPlayVideo?.visibility = View.VISIBLE
                    imgPause?.visibility = View.GONE
                    seekBar?.removeCallbacks(onEverySecond)
                    seekBar?.progress = 0
                    seekBar?.invalidate()
                }
            }
            R.id.imgFullScreen -> {
                // The current position is saved before leaving so that onResume can seek back to
                // it on return.
                mediaUrl?.let {
                    RoutineSingleton.getInstance().stopPosition = it.currentPosition
                }
                imgFullScreen?.visibility = View.VISIBLE
                val fullScreenIntent = Intent(this, FullScreenVideoActivity::class.java)
                fullScreenIntent.putExtra("mediaUrl", uri.toString())
                startActivity(fullScreenIntent)
            }
            // Switches looping on. Playback is not started here; only the completion behaviour
            // changes.
            R.id.imgLoop -> {
                imgLoop?.visibility = View.GONE
                activeImgLoop?.visibility = View.VISIBLE
                // Looping: restart the video from the beginning when it ends
                mediaUrl?.setOnCompletionListener { mediaPlayer ->
                    mediaPlayer.reset()
                    // reset() clears the player, so the path is set again from uri before
                    // starting.
                    mediaUrl?.setVideoPath(uri.toString())
                    mediaUrl?.start()
                    imgPlay?.visibility = View.GONE
                    txtPlayVideo?.visibility = View.GONE
                }
            }
            R.id.btnNextExercise -> {
                // Only a count confirmed with Done is saved. Without one, nothing is written to
                // the database.
                numberPickerRepsCount.takeIf { it >= 0 }?.toString()?.let { strReps ->
                    localDatabase?.completeExercise(setId, strReps)
                }
                // Leaving goes through onBackPressed, which also destroys RoutineSingleton and the
                // position it holds.
                onBackPressed()
            }
            // First play swaps the thumbnail for the video view and reveals the full control set,
            // with looping off.
            R.id.imgPlay -> {
                imgThumbNail?.visibility = View.GONE
                mediaUrl?.visibility = View.VISIBLE
                imgPause?.visibility = View.VISIBLE
                imgPlayVideo?.visibility = View.GONE
                imgPlay?.visibility = View.GONE
                txtPlayVideo?.visibility = View.GONE
                imgFullScreen?.visibility = View.VISIBLE
                rlMediaControls?.visibility = View.VISIBLE
                seekBar?.visibility = View.VISIBLE
                imgLoop?.visibility = View.VISIBLE
                activeImgLoop?.visibility = View.GONE
                mediaUrl?.start()
                seekBar?.postDelayed(onEverySecond, 1000);
            }
            // Pausing makes isPlaying false, so the seek bar ticker stops at its next run.
            R.id.imgPause -> {
                mediaUrl?.pause()
                imgPause?.visibility = View.GONE
                imgPlayVideo?.visibility = View.VISIBLE
            }
            // Resumes after a pause without touching the thumbnail or the loop state.
            R.id.imgPlayVideo -> {
                imgPause?.visibility = View.VISIBLE
                imgPlayVideo?.visibility = View.GONE
                imgPlay?.visibility = View.GONE
                txtPlayVideo?.visibility = View.GONE
                imgFullScreen?.visibility = View.VISIBLE
                mediaUrl?.start()
                seekBar?.postDelayed(onEverySecond, 1000);
            }
            R.id.btnEnterReps -> {
                showNumberPicker()
            }
            // Hides the play overlay and calls VideoView.resume on the current video.
            R.id.imgVideoSkip -> {
                imgPlay?.visibility = View.GONE
                txtPlayVideo?.visibility = View.GONE
                mediaUrl?.resume()
            }
        }
    }

    /**
     * Runs on first start and on return from the full-screen activity. Every resume seeks to the
     * position kept in RoutineSingleton, starts playback and shows the pause icon.
     */
    override fun onResume() {
        super.onResume()
        setToolbarTitleString(R.string.gen_exercise)
        setHasBackIcon(true)
        imgPause?.visibility = View.VISIBLE
        imgPlayVideo?.visibility = View.GONE
        mediaUrl?.seekTo(RoutineSingleton.getInstance().stopPosition)
        mediaUrl?.start()
    }

    /**
     * The position is stored before pausing so that the next onResume can continue from it.
     */
    override fun onPause() {
        super.onPause()
        mediaUrl?.let {
            RoutineSingleton.getInstance().stopPosition = it.currentPosition
        }
        mediaUrl?.pause()
    }


    /**
     * Builds a bottom-anchored picker dialog for the completed count. Scrolling updates the label
     * live, but only Done commits to numberPickerRepsCount, and Cancel puts the label back to the
     * committed state.
     */
    private fun showNumberPicker() {
        val dialog = Dialog(this, R.style.MyMoRepCountDialog).apply {
            setContentView(R.layout.number_picker_dialog)
        }
        dialog.window?.let { Global.setStatusBarGradient(it) }
        // Without a window the method returns before the dialog is shown.
        val params: WindowManager.LayoutParams = dialog.window?.attributes ?: return
        dialog.window?.setLayout(MATCH_PARENT, WRAP_CONTENT)
        params.gravity = Gravity.BOTTOM
        // Clears FLAG_DIM_BEHIND so the screen behind the sheet is not darkened.
        params.flags = params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
        dialog.window?.attributes = params

        val finalNumberPicker = dialog.findViewById<NumberPicker>(R.id.numberPickerUpdate).apply {
            maxValue = repsCount
            minValue = 0
            wrapSelectorWheel = false
            // The -1 sentinel opens the picker at 0; a confirmed count reopens the picker at that
            // count.
            value = Math.max(0, numberPickerRepsCount)
            setOnValueChangedListener { _, _, newVal ->
                setAssignedText(repsCount, newVal, false)
            }
        }

        dialog.findViewById<TextView>(R.id.btnDone)?.setOnClickListener {
            numberPickerRepsCount = finalNumberPicker.value
            setAssignedText(repsCount, numberPickerRepsCount, false)
            dialog.dismiss()
        }

        // Example with repsCount 10: the user scrolls to 7 with nothing confirmed and presses
        // Cancel, and the label returns to the assigned text and Next is hidden again. If 4 had
        // been confirmed, the label shows 4 of 10.
        dialog.findViewById<TextView>(R.id.btnCancel)?.setOnClickListener {
            if (numberPickerRepsCount >= 0) {
                setAssignedText(repsCount, numberPickerRepsCount, false)
            } else {
                setAssignedText(repsCount, 0, true)
            }
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Destroying RoutineSingleton drops the saved playback position before the activity finishes.
     */
    internal fun clearFilesAndFinish() {
        RoutineSingleton.destroyInstance()
        finish()
    }

    /**
     * Every back navigation, including the one from Next, clears the singleton.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        clearFilesAndFinish()
    }

    /**
     * Collects each FileResult from the load. Success hands the path to the player, three known
     * errors each open their own dialog, and any other result is ignored.
     */
    private fun getVideoFile(mediaUrl: String) {
        lifecycleScope.launchWhenStarted {
            AprimoFileRepository.loadFile(mediaUrl).touchAware().collect {
                if(it is FileResult.Success) {
                    readFileVideo(it.path)
                }
                else if(it == FileCacheError.GenericVideoError) {
                    videoRoutineError()
                }
                else if (it == FileCacheError.Timeout) {
                    DialogHelper.timeOutDialog(this@RoutineExerciseActivity)
                }
                else if(it == FileCacheError.Other) {
                    // The listener passed here ends the activity through clearFilesAndFinish.
                    DialogHelper.systemIssueDialog(this@RoutineExerciseActivity, View.OnClickListener { view ->
                        clearFilesAndFinish()
                    })
                }
            }
        }
    }

    /**
     * Stores the uri for later loops and full-screen use, then hands it to the VideoView; its
     * prepared callback then sizes the seek bar.
     */
    internal fun readFileVideo(filePath: String) {
        uri = Uri.parse(filePath)
        mediaUrl?.setVideoURI(uri)
    }

    /**
     * Records "-1" for the set as soon as the video cannot load, then shows a modal message.
     * Touches outside do not close it, and the footer closes it as the back key would.
     */
    internal fun videoRoutineError() {
        localDatabase?.completeExercise(setId, "-1")
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_message)
        dialog.setCanceledOnTouchOutside(false)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setGravity(Gravity.CENTER);

        dialog.findViewById<TextView>(R.id.txtDialogHeading)?.text = this.getString(R.string.gen_error_sorry)
        dialog.findViewById<TextView>(R.id.txtWarning)?.text = resources.getString(R.string.routine_no_video)
        dialog.findViewById<TextView>(R.id.txtDialogFooter)?.text = getString(R.string.gen_okay)
        dialog.findViewById<TextView>(R.id.txtDialogFooter)?.setOnClickListener {
            dialog.onBackPressed()
        }
        dialog.findViewById<ImageView>(R.id.imgWarningIcon)?.background = ContextCompat.getDrawable(ZimmerApplication.app, R.drawable.ic_icon_alert_exclamation)
        dialog.show()
    }


    /**
     * With initial true, shows the assigned amount and hides Next; otherwise shows completed of
     * assigned and shows Next. The completed branch formats both numbers with the default locale's
     * NumberFormat, so 1200 may read "1,200", while the initial branch passes the raw Int to the
     * string resource.
     */
    private fun setAssignedText(assigned: Int, completed: Int, initial: Boolean) {
        val strAssigned = NumberFormat.getInstance().format(assigned)
        val strCompleted = NumberFormat.getInstance().format(completed)
        if(initial) {
            var format = R.string.routine_routine_assigned_rep_count
            if(unit == "Minutes") {
                format = R.string.routine_routine_assigned_min_count
                btnEnterReps?.setText(R.string.routine_mins_enter)
            }
            else {
                btnEnterReps?.setText(R.string.routine_reps_enter)
            }
            txtAssignedReps?.text = resources.getString(format, assigned)
            btnNextExercise?.visibility = View.GONE
        }
        else {
            var format = R.string.routine_completed_reps
            if(unit == "Minutes") {
                format = R.string.routine_completed_min
                btnEnterReps?.setText(R.string.routine_mins_edit)
            }
            else {
                btnEnterReps?.setText(R.string.routine_reps_edit)
            }
            txtAssignedReps?.text = resources.getString(format, strCompleted, strAssigned)
            btnNextExercise?.visibility = View.VISIBLE
        }
    }
}
