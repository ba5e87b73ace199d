/*
 * Shows one day's time entry rows. The row count is set through setSize, and the presenter fills
 * each row by calling the ViewHolder's ITimeEntryView setters from onBindTimeEntryHolder, using
 * the day index and position. A tap flips the row's checkbox and reports the new state, a long
 * press reports the position, and a tap on the start/stop area asks the presenter to start the
 * timer. The holder keeps its own day index, which the presenter sets, apart from the adapter's
 * dayIndex.
 */
package com.vellenix.ui.main.fragments.main

import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.vellenix.R
import kotlinx.android.synthetic.main.list_item_time_entry.view.*

class TimeEntriesAdapter(val presenter: MainFragmentPresenter, val dayIndex: Int) : RecyclerView.Adapter<TimeEntriesAdapter.ViewHolder>() {

    // Row count reported to the RecyclerView; it changes only through setSize.
    private var size = 0

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val context = parent?.context
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_time_entry, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with(holder) {
            itemView.rootView.setOnClickListener {
                // The checkbox is flipped here first, so the row shows the new state at once. The
                // day index passed comes from the holder's field, set through setDayIndex, not
                // from the adapter's dayIndex.
                val checked = !itemView.isTimeEntryChecked.isChecked
                itemView.isTimeEntryChecked.isChecked = checked
                presenter.onClickTimeEntry(position, holder.getDayIndex(), checked)
            }
            itemView.rootView.setOnLongClickListener {
                presenter.onLongClickTimeEntry(position)
                // Returning true consumes the long press, so the ordinary click listener does not
                // also fire.
                true
            }
            itemView.startStopLayout.setOnClickListener {
                presenter.onStartTimer(dayIndex, position)
            }
            // Runs after the listeners are set, so whatever the presenter sets on the row is what
            // the row shows.
            presenter.onBindTimeEntryHolder(this, dayIndex, position)
        }
    }

    override fun getItemCount(): Int {
        return size
    }

    fun setSize(size: Int) {
        this.size = size
        notifyDataSetChanged()
    }

    inner class ViewHolder(private val rootView: View) : RecyclerView.ViewHolder(rootView), MainFragmentPresenter.IView.ITimeEntryView {

        /**
         * Stays 0 until the presenter calls setDayIndex; the row click handler reads it.
         */
        private var dayIndex: Int = 0

        fun getRootView(): View {
            return rootView
        }

        override fun setDayIndex(dayIndex: Int) {
            this.dayIndex = dayIndex
        }

        override fun setProjectName(name: String) {
            itemView.projectNameTextView.text = name
        }

        override fun setTime(start: String, resId: Int) {
            // The end part is text from a string resource read through the row's context; for
            // example, "09:00" and a resource gives "09:00 - " followed by that resource's text.
            itemView.startEndTimeTextView.text = "$start - ${rootView.context.getString(resId)}"

        }

        override fun setTime(start: String, end: String) {
            // For example, "09:00" and "10:30" show "09:00 - 10:30".
            itemView.startEndTimeTextView.text = "$start - $end"
        }

        override fun setDescription(description: String) {
            itemView.descriptionTextView.text = description
        }

        override fun setDuration(duration: String) {
            itemView.durationTextView.text = duration
        }

        override fun setDurationColor(@ColorRes color: Int) {
            // Takes a color resource id and resolves it against the row's context, not a color
            // value.
            itemView.durationTextView.setTextColor(ContextCompat.getColor(itemView.context, color))
        }

        override fun setBillable(billable: Boolean) {
            itemView.billableImageView.visibility = if (billable) View.VISIBLE else View.GONE
        }

        override fun setIsActive(isActive: Boolean) {
            itemView.startStopImageView.setImageResource(if (isActive) R.drawable.circle_active_time_entry else R.drawable.ic_play_arrow)
        }

        override fun setTags(tags: List<String>) {
            itemView.tagsView.setTags(tags)
        }

        override fun showTags(show: Boolean) {
            itemView.tagsView.visibility = if (show) View.VISIBLE else View.GONE
        }

        override fun showSelectable(show: Boolean, isMember: Boolean) {
            itemView.selectionLayout.visibility = if (show) View.VISIBLE else View.GONE
            // The start/stop area is shown only when selection is hidden and isMember is false.
            // For example, show=false with isMember=true hides it, and any call with show=true
            // hides it.
            if (!isMember && !show) {
                itemView.startStopLayout.visibility = View.VISIBLE
            } else {
                itemView.startStopLayout.visibility = View.GONE
            }
        }

        override fun setChecked(isChecked: Boolean) {
            itemView.isTimeEntryChecked.isChecked = isChecked
        }

        override fun showStartStop(visible: Boolean) {
            // Sets the start/stop area directly; whichever of this and showSelectable runs last
            // decides its visibility.
            itemView.startStopLayout.visibility = if (visible) View.VISIBLE else View.GONE
        }

        /**
         * Read by the row click handler to report which day the row belongs to.
         */
        fun getDayIndex(): Int {
            return dayIndex
        }
    }
}
