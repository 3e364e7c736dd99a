/*
 * Feeds a RecyclerView with a header row, one row per protocol event and a footer row, or a single
 * placeholder row when the event list is empty. getItemViewType maps positions to ListViewType
 * ordinals, onCreateViewHolder turns the ordinal back into a layout and holder class, and
 * onBindViewHolder fills each holder from the list type, surgery date and click callback. Callers
 * are expected to pass events through toDisplayList first so each event's showDay flag is set.
 */
package com.calvirio.education

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.calvirio.R
import com.calvirio.education.EducationListAdapter.ViewHolder.EmptyViewHolder
import com.calvirio.education.EducationListAdapter.ViewHolder.FooterViewHolder
import com.calvirio.education.EducationListAdapter.ViewHolder.HeaderViewHolder
import com.calvirio.education.EducationListAdapter.ViewHolder.ItemViewHolder
import com.calvirio.network.protocol.ProtocolApi
import com.calvirio.utils.DateHelper

class EducationListAdapter (
  private val educationItems: List<ProtocolApi.ProtocolEvent>,
  private val educationListType: EducationListType,
  private val surgeryDate: String? = null,
  private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<EducationListAdapter.ViewHolder>() {

  /**
   * Ordinals double as RecyclerView view types, written by getItemViewType and read back by
   * onCreateViewHolder, so reordering entries changes those numbers on both sides together.
   */
  private enum class ListViewType(val layout: Int) {
    ITEM(R.layout.item_education_list),
    HEADER(R.layout.item_education_list_header),
    FOOTER(R.layout.item_education_list_footer),
    EMPTY(R.layout.item_education_list_empty)
  }

  sealed class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    class ItemViewHolder(view: View) : ViewHolder(view) {
      private var currentItem: ProtocolApi.ProtocolEvent? = null
      private var currentOnClick: ((Int) -> Unit)? = null

      /**
       * The listener is attached once per holder and reads whatever bind stored last, so a
       * recycled row reports the event it currently shows; before the first bind both are null and
       * a click does nothing.
       */
      init {
        itemView.setOnClickListener {
          currentItem?.let { currentOnClick?.invoke(it.eventId) }
        }
      }

      fun bind(item: ProtocolApi.ProtocolEvent, onClick: (Int) -> Unit) {
        currentItem = item
        currentOnClick = onClick

        with(itemView.findViewById<TextView>(R.id.educationListDay)) {
          text = item.day.display()
          // INVISIBLE rather than GONE keeps the day column's space, so rows repeating the
          // previous day stay aligned.
          visibility = if (!item.showDay) View.INVISIBLE else View.VISIBLE
        }
        itemView.findViewById<TextView>(R.id.educationListContent).text = item.eventName
      }

      /**
       * Negative days already carry a minus sign; zero and positive days get a plus, so -3 shows
       * as "-3", 0 as "+0" and 5 as "+5".
       */
      private fun Int.display() = if (this < 0) "$this" else "+$this"
    }

    class HeaderViewHolder(view: View) : ViewHolder(view) {
      fun bind(educationListType: EducationListType) {
        val (icon, text) = when(educationListType) {
          EducationListType.PRESURGERY -> Pair(R.drawable.ic_minus, R.plurals.days_until_surgery_pluralization)
          EducationListType.POSTSURGERY -> Pair(R.drawable.ic_plus, R.plurals.days_since_surgery_pluralization)
        }
        itemView.findViewById<ImageView>(R.id.educationHeaderIcon)?.setImageResource(icon)
        // The plural text is resolved with quantity 0, so the header uses whichever plural form
        // the locale selects for zero.
        itemView.findViewById<TextView>(R.id.educationHeaderText)?.text = itemView.resources.getQuantityText(text, 0)
      }
    }

    class FooterViewHolder(view: View) : ViewHolder(view) {
      fun bind(educationListType: EducationListType, surgeryDate: String? = null) {
        when (educationListType) {
          EducationListType.PRESURGERY -> {
            itemView.findViewById<View>(R.id.educationFooterGroup)?.visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.educationFooterDate)?.let { tv ->
              tv.text = surgeryDate
                ?.let { DateHelper.parseMachineFormat(it) }
                ?.let { DateHelper.getLongDate(it) }
                ?: itemView.context.getString(R.string.gen_n_a)
            }
          }
          EducationListType.POSTSURGERY -> { /* Don't show the view */ }
        }
      }
    }

    class EmptyViewHolder(view: View) : ViewHolder(view) {
      fun bind(educationListType: EducationListType) {
        val text = when(educationListType) {
          EducationListType.PRESURGERY -> R.string.education_no_pre
          EducationListType.POSTSURGERY -> R.string.education_no_post
        }
        itemView.findViewById<TextView>(R.id.educationEmptyText).text = itemView.context.getString(text)
      }
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    // viewType is an ordinal from getItemViewType; EMPTY lands in the else branch, and pairing
    // each constructor reference with its layout lets one inflate call serve every type.
    val (initViewHolder, layoutRes) = when(ListViewType.values()[viewType]) {
      ListViewType.HEADER -> Pair(::HeaderViewHolder, ListViewType.HEADER.layout)
      ListViewType.FOOTER -> Pair(::FooterViewHolder, ListViewType.FOOTER.layout)
      ListViewType.ITEM -> Pair(::ItemViewHolder, ListViewType.ITEM.layout)
      else -> Pair(::EmptyViewHolder, ListViewType.EMPTY.layout)
    }
    val layout = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
    return initViewHolder(layout)
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    // Item positions are offset by one for the header, so position 1 binds educationItems[0] and
    // position size binds the last event.
    when(holder) {
      is ViewHolder.ItemViewHolder -> holder.bind(educationItems[position - 1], onClick)
      is ViewHolder.HeaderViewHolder -> holder.bind(educationListType)
      is ViewHolder.FooterViewHolder -> holder.bind(educationListType, surgeryDate)
      is ViewHolder.EmptyViewHolder -> holder.bind(educationListType)
    }
  }

  /**
   * With 4 events the count is 6 (header, four items, footer); with none it is 1 for the empty
   * row.
   */
  override fun getItemCount() = if (educationItems.isEmpty()) 1 else educationItems.size + 2

  /**
   * Each item view is dependent on it's position in the list.
   * Position 0 is hard-coded to the header view.
   * Position 1..(size) is hard-coded to the item views.
   * Position (size + 1) is hard-coded to have the footer views.
   */
  override fun getItemViewType(position: Int) = when {
    // Checked first so that, with no events, position 0 yields EMPTY rather than HEADER.
    educationItems.isEmpty() -> ListViewType.EMPTY.ordinal // EMPTY
    position == 0 -> ListViewType.HEADER.ordinal // HEADER
    position == educationItems.size + 1 -> ListViewType.FOOTER.ordinal // FOOTER
    else -> ListViewType.ITEM.ordinal // ITEM
  }

  companion object {
    /**
     * Figures out whether the day should be displayed based on if the previous item has
     * the same day as the current item.
     */
    fun toDisplayList(educationItems: List<ProtocolApi.ProtocolEvent>): List<ProtocolApi.ProtocolEvent> {
      // Flags are written into the passed events themselves and those same objects come back in a
      // new list; the first event shows its day, later ones only when it differs from the
      // previous, so days -2, -2, 1 give true, false, true.
      return educationItems.mapIndexed { i, item ->
        item.apply { showDay = (i == 0 || day != educationItems[i-1].day) }
      }
    }
  }
}
