/*
 * Plays one video in this screen. The videoUrl extra goes to AprimoFileRepository, and a
 * successful result's path is given to the media view with a MediaController; any other result
 * opens the abort dialog. The custom play, pause and full-screen buttons swap view visibility and
 * drive the same media view. A runnable that posts itself again copies the playback position into
 * the seek bar once a second while the video plays, the prepared listener sets the bar's range,
 * and the completion listener resets it.
 */
package com.calvirio.education

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.MediaController
import android.widget.SeekBar
import androidx.lifecycle.lifecycleScope
import com.calvirio.R
import com.calvirio.ZimmerActivity
import com.calvirio.routines.FullScreenVideoActivity
import com.calvirio.utils.AprimoFileRepository
import com.calvirio.utils.DialogHelper
import com.calvirio.utils.FileResult
import com.calvirio.utils.TouchAware
import kotlinx.android.synthetic.main.activity_rosaeducation.*
import kotlinx.coroutines.flow.collect

class RosaVideoActivity : ZimmerActivity(), TouchAware {


    /**
     * Read once, on first access; it is null when the launching intent has no such extra, and that
     * null is still passed to loadFile.
     */
    private val videoUrl: String? by lazy { intent.getStringExtra("videoUrl") }
    var mediaController: MediaController? = null
    /**
     * Stays null until the repository reports success, so a full-screen tap before then sends a
     * null mediaUrl extra.
     */
    var uri: Uri? = null

    override val viewResID = com.calvirio.R.layout.activity_rosaeducation
    override val viewType = ViewType.CURVED_HEADER

    override fun onInitialize() {
        setHasBackIcon(true)
        setToolbarTitleString(com.calvirio.R.string.gen_education)


        setToolbarBackground(R.drawable.gradient)


        // First play: shows the control row and the full-screen and pause buttons, hides the start
        // button and thumbnail, then starts the position ticker one second later.
        imgPlay?.setOnClickListener {

            listOf(
                rlMediaControls,
                imgFullScreen,
                imgPause
            )
                .forEach { view -> view?.visibility = View.VISIBLE }

            listOf(
                imgPlay,
                imgThumbNail
            )
                .forEach { view -> view?.visibility = View.GONE }


            rosaMediaView?.start()

            seekBar?.postDelayed(onEverySecond, 1000)

        }

        imgPause?.setOnClickListener {

            // Pausing makes isPlaying false, so the ticker stops posting itself again on its next
            // run.
            rosaMediaView?.pause()

            imgPause?.visibility = View.GONE
            imgPlayVideo?.visibility = View.VISIBLE
        }


        // Resumes after a pause; the ticker must be posted again because it ended when playback
        // stopped.
        imgPlayVideo?.setOnClickListener {

            imgPause?.visibility = View.VISIBLE
            imgPlayVideo?.visibility = View.GONE
            imgFullScreen?.visibility = View.VISIBLE

            rosaMediaView?.start()

            seekBar?.postDelayed(onEverySecond, 1000)
        }

        imgFullScreen?.setOnClickListener {

            val intent = Intent(this, FullScreenVideoActivity::class.java)
            intent.putExtra("mediaUrl", uri?.toString())
            startActivity(intent)

        }

        // Collection runs only while the activity is at least started, so the file load waits
        // until then.
        lifecycleScope.launchWhenStarted {
            AprimoFileRepository.loadFile(videoUrl)
                .touchAware()
                .collect { file ->
                    when (file) {
                        is FileResult.Success -> {

                            uri = Uri.parse(file.path)
                            rosaMediaView?.visibility = View.VISIBLE

                            rosaMediaView?.setVideoURI(uri)
                            mediaController = MediaController(this@RosaVideoActivity)
                            mediaController?.setAnchorView(rosaMediaView)
                            rosaMediaView?.setMediaController(mediaController)

                        }

                        else -> {
                            DialogHelper.abortDialog(this@RosaVideoActivity)
                        }
                    }

                }
        }

        rosaMediaView?.setOnPreparedListener {

            // The range is in whole seconds to match the ticker: a 117500 ms video gives max 117
            // through integer division, and a missing view gives 0.
            seekBar?.max = (rosaMediaView?.duration ?: 0) / 1000
            seekBar?.postDelayed(onEverySecond, 1000)

        }

        // Removing the callback before zeroing the bar stops a queued tick from overwriting the
        // reset progress.
        rosaMediaView?.setOnCompletionListener {

            imgPlay?.visibility = View.VISIBLE
            imgPause?.visibility = View.GONE

            seekBar?.removeCallbacks(onEverySecond)

            seekBar?.progress = 0
            seekBar?.invalidate()
        }

        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            }


        })



    }

    // Moves the seek bar to the playback position and reschedules itself each second while playing.
    private val onEverySecond = object : Runnable {
        override fun run() {


            if (seekBar != null) {

                // Converts the position to seconds, so 65400 ms becomes 65; a missing media view
                // gives 0.
                seekBar.progress = rosaMediaView?.currentPosition?.div(1000)
                    ?: 0
            }

            if (rosaMediaView?.isPlaying == true) {
                seekBar?.postDelayed(this, 1000)
            }


        }

    }


}
