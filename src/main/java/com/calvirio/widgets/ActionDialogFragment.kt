/*
 * Builds a full-screen action dialog in Compose: a title row with an optional close button, then a
 * scrollable column holding an icon over two translucent circles and a message, with an action
 * button at the bottom. AnimatedActionDialog and ImageActionDialog differ only in the icon slot
 * they hand to ActionDialog: one plays a Lottie raw resource, the other draws a painter resource.
 * Title, message and button take string resource ids rather than strings. ActionDialogFragment
 * hosts its content in a ComposeView and reads its ActionDetails from arguments, which
 * showActionDialog sets before showing.
 */
package com.calvirio.widgets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition
import com.calvirio.R
import com.calvirio.widgets.compose.Button
import com.calvirio.widgets.compose.H2
import com.calvirio.widgets.compose.OneLine
import com.calvirio.widgets.compose.Text

/**
 * ICON_SIZE is both the icon's edge and the outer circle's radius. A 100 dp radius gives a 200 dp
 * diameter, which exactly fills the RADIAL_SIZE box. The inner circle's 75 dp radius still reaches
 * past the icon's 50 dp half-width.
 */
const val ICON_SIZE = 100
const val INSET_ICON_SIZE = 75
const val RADIAL_SIZE = 200

@Preview
@Composable
fun PreviewAnimatedActionDialog() {

    // Only the primary colour is replaced, so the onPrimary text colour used by ActionDialog keeps
    // the theme default.
    MaterialTheme(colors = MaterialTheme.colors.copy(primary = colorResource(id = R.color.app_color))) {
        AnimatedActionDialog(
            R.string.movingHere, R.string.movingvStallDesc, R.string.openMap, false, R.raw.error, onActionClick = {

            }, onCloseClick = {

            })

    }

}

@Composable
fun AnimatedActionDialog(
    titleText: Int,
    messageText: Int,
    buttonText: Int,
    showClose: Boolean,
    iconResource: Int,
    onActionClick: () -> Unit,
    onCloseClick: () -> Unit
) {
    ActionDialog(
        titleText = titleText,
        messageText = messageText,
        buttonText = buttonText,
        showClose = showClose,
        onActionClick = onActionClick,
        onCloseClick = onCloseClick
    ) {
        // The delegated composition is null until the raw resource has been parsed, so the icon
        // area starts empty. Reading the state recomposes once loading finishes.
        val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(iconResource))
        LottieAnimation(composition = composition, modifier = Modifier.size(ICON_SIZE.dp))
    }
}

@Preview
@Composable
fun PreviewImageActionDialog() {

    MaterialTheme(colors = MaterialTheme.colors.copy(primary = colorResource(id = R.color.app_color))) {
        ImageActionDialog(
            R.string.movingHere, R.string.movingvStallDesc, R.string.openMap, false, R.drawable.ic_disabled, onActionClick = {

            }, onCloseClick = {

            })
    }
}

@Composable
fun ImageActionDialog(
    titleText: Int,
    messageText: Int,
    buttonText: Int,
    showClose: Boolean,
    iconResource: Int,
    onActionClick: () -> Unit,
    onCloseClick: () -> Unit
) {
    ActionDialog(
        titleText = titleText,
        messageText = messageText,
        buttonText = buttonText,
        showClose = showClose,
        onActionClick = onActionClick,
        onCloseClick = onCloseClick
    ) {
        // A null content description marks the image as decorative for accessibility services.
        Image(painterResource(iconResource), contentDescription = null, modifier = Modifier.size(ICON_SIZE.dp))
    }
}

/**
 * Lays out the shared dialog shell and places the caller's icon content centred inside the circle
 * backdrop, so variants only supply the icon.
 */
@Composable
fun ActionDialog(
    titleText: Int,
    messageText: Int,
    buttonText: Int,
    showClose: Boolean,
    onActionClick: () -> Unit,
    onCloseClick: () -> Unit,
    iconContent: @Composable BoxScope.() -> Unit
) {

    // The action button is the Box's second child with no alignment of its own. It therefore takes
    // BottomCenter and is drawn over the full-size column rather than stacked below it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {

            // Sharing a Box lets the close button overlap the title's start edge instead of
            // pushing it aside. The title stays centred across the full width whether or not
            // showClose is set.
            Box(contentAlignment = Alignment.TopStart) {
                if (showClose) {
                    Button.Close(onClick = onCloseClick, modifier = Modifier
                        .padding(top = 8.dp)
                        .align(Alignment.CenterStart))
                }

                OneLine(
                    H2, text = titleText, modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.Center)
                        .padding(horizontal = 16.dp)
                        .padding(top = 24.dp, bottom = 16.dp),
                    color = MaterialTheme.colors.onPrimary,
                    textAlign = TextAlign.Center
                )
            }

            // Only the icon and message scroll; the title row above stays fixed.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {

                // colorResource is composable and cannot be called inside the draw scope, so the
                // colour is resolved here and captured by the lambda.
                val color = colorResource(id = R.color.light_alpha_white)

                // Two concentric translucent circles behind the icon
                Box(
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .size(RADIAL_SIZE.dp)
                        .drawBehind {
                            // Radii must be converted to pixels for the draw scope. Both circles
                            // use the same translucent colour, so the 75 dp inner disc is painted
                            // twice and looks more opaque than the outer ring.
                            drawCircle(color = color, radius = ICON_SIZE.dp.toPx())
                            drawCircle(color = color, radius = INSET_ICON_SIZE.dp.toPx())
                        },
                    contentAlignment = Alignment.Center
                ) {
                    iconContent()
                }

                Text(
                    H2, text = messageText, modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .padding(top = 24.dp, bottom = 16.dp),
                    color = MaterialTheme.colors.onPrimary,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.weight(1f))
            }
        }

        Button.Blue(
            modifier = Modifier.fillMaxWidth(), textResource = buttonText, onClick = onActionClick
        )
    }

}

/**
 * Full-screen dialog for an [ActionDetails]; its content is [ThemedActionDialogContent].
 */
class ActionDialogFragment : DialogFragment() {

    /**
     * The style has to be set before the dialog is created, so it is applied at construction.
     * STYLE_NO_FRAME drops the default dialog frame.
     */
    init {
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Material_Light_Dialog_Presentation)
    }

    /**
     * The value is re-read from arguments on every access. requireArguments throws if no arguments
     * were set, and the !! throws if the key is absent.
     */
    val actionDetails: ActionDetails
        get() = requireArguments().getParcelable(ACTION_DETAILS)!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            // The content is built once per view creation, outside setContent, so recomposition
            // does not rebuild it.
            val content = ThemedActionDialogContent(this@ActionDialogFragment)
            setContent { content() }
        }

    companion object {
        private const val ACTION_DETAILS = "action_details"

        /**
         * The tag is the class's simple name, so a shown instance can be found again through the
         * fragment manager by that tag.
         */
        fun showActionDialog(fragmentManager: FragmentManager, actionDetails: ActionDetails) =
            ActionDialogFragment().apply { arguments = bundleOf(ACTION_DETAILS to actionDetails) }
                .show(fragmentManager, ActionDialogFragment::class.simpleName)
    }
}
