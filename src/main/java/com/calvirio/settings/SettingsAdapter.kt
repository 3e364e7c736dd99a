/*
 * Drives a RecyclerView of settings rows from a fixed list of SettingItem values, each a tappable
 * link row or a switch row. getItemViewType maps an item's subclass to a ViewType ordinal,
 * onCreateViewHolder inflates the matching layout into a typed holder, and onBindViewHolder passes
 * the item to that holder's bind. The holder type created for a view type always matches that
 * position's item class, and the bind casts rely on this.
 */
package com.calvirio.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView

import com.calvirio.R

class SettingsAdapter(
    private val settingsList: List<SettingItem>
) : RecyclerView.Adapter<SettingsAdapter.SettingViewHolder<*>>() {

    /**
     * Ordinals serve as the integer view type ids, LINK 0 and SWITCH 1, on both the item side and
     * the holder side.
     */
    enum class ViewType {
        LINK,
        SWITCH
    }

    override fun getItemCount() = settingsList.size

    /**
     * Only the two SettingItem subclasses are supported; any other subclass throws here before a
     * holder is made.
     */
    override fun getItemViewType(position: Int) = when (settingsList[position]) {
        is SettingItem.LinkItem -> ViewType.LINK.ordinal
        is SettingItem.SwitchItem -> ViewType.SWITCH.ordinal
        else -> throw IllegalArgumentException()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingViewHolder<*> = when (viewType) {
        ViewType.LINK.ordinal -> SettingViewHolder.LinkViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_setting_link, parent, false)
        )
        ViewType.SWITCH.ordinal -> SettingViewHolder.SwitchViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_setting_switch, parent, false)
        )
        else -> throw IllegalArgumentException()
    }

    override fun onBindViewHolder(holder: SettingViewHolder<*>, position: Int) {
        val item = settingsList[position]

        // The holder was created for this position's view type, so a LinkViewHolder always
        // receives a LinkItem and the casts hold.
        when (holder) {
            is SettingViewHolder.LinkViewHolder -> holder.bind(item as SettingItem.LinkItem)
            is SettingViewHolder.SwitchViewHolder -> holder.bind(item as SettingItem.SwitchItem)
            else -> throw IllegalArgumentException()
        }
    }

    abstract class SettingViewHolder<T>(holder: View) : RecyclerView.ViewHolder(holder) {
        class LinkViewHolder(private val holder: View) : SettingViewHolder<SettingItem.LinkItem>(holder) {
            override fun bind(item: SettingItem.LinkItem) {
                val settingItemIcon = holder.findViewById<ImageView?>(R.id.settingItemIcon)
                val settingItemText = holder.findViewById<TextView?>(R.id.settingItemText)
                val settingItemEndIcon = holder.findViewById<ImageView?>(R.id.settingItemEndIcon)

                settingItemText?.setText(item.text)

                // Visibility is set in both branches because recycled rows keep the state of the
                // item they last showed, so an item with no icon must hide a stale one.
                item.icon?.let {
                    settingItemIcon?.visibility = View.VISIBLE
                    settingItemIcon?.setImageResource(it)
                } ?: run {
                    settingItemIcon?.visibility = View.GONE
                }

                // iconEnd defaults to the arrow drawable, so a link shows it unless the item
                // passes null, which hides the end icon.
                item.iconEnd?.let {
                    settingItemEndIcon?.visibility = View.VISIBLE
                    settingItemEndIcon?.setImageResource(it)
                } ?: run {
                    settingItemEndIcon?.visibility = View.GONE
                }

                holder.setOnClickListener(item.click)
            }
        }

        class SwitchViewHolder(private val holder: View) : SettingViewHolder<SettingItem.SwitchItem>(holder) {
            override fun bind(item: SettingItem.SwitchItem) {
                val settingItemIcon = holder.findViewById<ImageView?>(R.id.settingItemIcon)
                val settingItemText = holder.findViewById<TextView?>(R.id.settingItemText)
                val settingItemSwitch = holder.findViewById<SwitchCompat?>(R.id.settingItemSwitch)

                settingItemText?.setText(item.text)

                item.icon?.let {
                    settingItemIcon?.visibility = View.VISIBLE
                    settingItemIcon?.setImageResource(it)
                } ?: run {
                    settingItemIcon?.visibility = View.GONE
                }

                // The old listener is removed first so that setting isChecked on a recycled row
                // does not fire the previous item's listener; the new listener is attached only
                // after the state is set.
                settingItemSwitch?.setOnCheckedChangeListener(null)
                settingItemSwitch?.isChecked = item.checked
                settingItemSwitch?.setOnCheckedChangeListener(item.listener)
            }
        }

        abstract fun bind(item: T)
    }

    abstract class SettingItem(

    ) {
        data class LinkItem(
            @StringRes val text: Int,
            val click: View.OnClickListener,
            @DrawableRes val icon: Int? = null,
            @DrawableRes val iconEnd: Int? = R.drawable.ic_icon_arrow_right_teal
        ) : SettingItem()

        data class SwitchItem(
            @StringRes val text: Int,
            @DrawableRes val icon: Int? = null,
            val checked: Boolean = false,
            val listener: CompoundButton.OnCheckedChangeListener
        ) : SettingItem()
    }

}
