/*
 * Shows a row of day pages whose count is set from outside through setSize; the adapter holds no
 * day data itself. Each bind gives the page a fresh TimeEntriesAdapter tied to that page's
 * position, then hands the holder to the presenter. The presenter fills the page by calling the
 * holder's IDayView methods. Refresh swipes and drag start and stop on the inner list are passed
 * on to the presenter.
 */
package com.vellenix.ui.main.fragments.main

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.vellenix.R
import kotlinx.android.synthetic.main.fragment_day.view.*

class DaysPagerAdapter(val presenter: MainFragmentPresenter) : RecyclerView.Adapter<DaysPagerAdapter.ViewHolder>() {

    // Number of pages reported to the RecyclerView; it changes only through setSize.
    private var size = 0
    // Read at each bind, so a change reaches only pages bound after it is made.
    var isPullToRefreshEnabled = true

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): ViewHolder {
        val context = parent?.context
        val view = LayoutInflater.from(context).inflate(R.layout.fragment_day, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        with(holder) {
            // A new layout manager and inner adapter are made at every bind, so a recycled page
            // never keeps another day's rows; the inner adapter starts with zero rows until
            // setTimeEntrySize is called.
            itemView.timeEntriesList.layoutManager = LinearLayoutManager(itemView.context)
            itemView.timeEntriesList.adapter = TimeEntriesAdapter(presenter, position)
            // Stops a spinner that a recycled page may still be showing.
            itemView.swipeRefresh.isRefreshing = false
            itemView.swipeRefresh.setOnRefreshListener {
                presenter.onRefresh()
            }
            // The listener added at an earlier bind goes, so each drag reaches the presenter once.
            itemView.timeEntriesList.clearOnScrollListeners()
            itemView.timeEntriesList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                    // Only the start of a drag and the return to idle are reported; the settling
                    // state is ignored.
                    when (newState) {
                        RecyclerView.SCROLL_STATE_DRAGGING -> {
                            presenter.onScrollTimeEntries()
                        }
                        RecyclerView.SCROLL_STATE_IDLE -> {
                            presenter.onEndScrollTimeEntries()
                        }
                    }
                }
            })
            itemView.swipeRefresh.isEnabled = isPullToRefreshEnabled
            // Comes last, so the presenter finds the inner adapter and listeners already in place
            // when it calls back into the holder.
            presenter.onBindDayHolder(holder, position)
        }
    }

    override fun getItemCount(): Int {
        return size
    }

    // Replaces the count and redraws every page; for example, setSize(7) gives pages at positions
    // 0 to 6.
    fun setSize(size: Int) {
        this.size = size
        notifyDataSetChanged()
    }

    inner class ViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView), MainFragmentPresenter.IView.IDayView {

        override fun showProgress(show: Boolean) {
            itemView.progress.visibility = if (show) View.VISIBLE else View.GONE
        }

        override fun showEmptyView(show: Boolean) {
            itemView.emptyView.visibility = if (show) View.VISIBLE else View.GONE
        }

        override fun showErrorView(show: Boolean) {
            itemView.errorView.visibility = if (show) View.VISIBLE else View.GONE
        }

        override fun setTimeEntrySize(size: Int) {
            // The cast holds because each bind sets a TimeEntriesAdapter before the presenter is
            // called, so this must be called only on a bound holder.
            val adapter = itemView.timeEntriesList.adapter as TimeEntriesAdapter
            adapter.setSize(size)
        }

        override fun notifyDataSetChanged() {
            // Redraws the existing entry rows without changing their count.
            itemView.timeEntriesList.adapter.notifyDataSetChanged()
        }
    }
}
