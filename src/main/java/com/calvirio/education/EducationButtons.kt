/*
 * Clips everything this layout draws for its children to a rounded rectangle over its full bounds,
 * rebuilding the path on each draw pass so the clip follows the current width and height.
 */
package com.calvirio.education

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.LinearLayoutCompat
import com.calvirio.utils.dpToPx

/**
 * LinearLayoutCompat that clips its children to a rounded rectangle.
 */
class EducationButtons : LinearLayoutCompat {
  
  constructor(context: Context) : this(context, null)
  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
      : super(context, attrs, defStyleAttr)

  companion object {
    private const val cornerRadius = 24
  }

  override fun dispatchDraw(canvas: Canvas?) {
    val path = Path()
    path.addRoundRect(
      RectF(0f, 0f, width.toFloat(), height.toFloat()),
      dpToPx(cornerRadius, context),
      dpToPx(cornerRadius, context),
      Path.Direction.CW)
    // Clipping must happen before super.dispatchDraw so the children drawn afterwards are cut to
    // the corners; with a null canvas nothing is clipped but children are still dispatched.
    canvas?.clipPath(path)
    super.dispatchDraw(canvas)
  }
}
