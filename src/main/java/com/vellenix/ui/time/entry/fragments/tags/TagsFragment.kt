/*
 * Tag-picking screen for a time entry. It drives the TagsPresenter held by TimeEntryActivity and
 * serves as that presenter's view. onCreate takes the presenter and builds the adapter before any
 * view exists. onViewCreated wires the toolbar, search, list, swipe refresh and save button. The
 * presenter is attached in onActivityCreated, once those views exist, and detached in
 * onDestroyView. Search text reaches the presenter through a debounced stream, and the presenter
 * calls back to switch between the empty and data layouts, show the selected count and refresh the
 * list.
 */
package com.vellenix.ui.time.entry.fragments.tags

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vellenix.R
import com.vellenix.ui.base.BaseFragment
import com.vellenix.ui.time.entry.TimeEntryActivity
import com.vellenix.utils.closeKeyboard
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_tags.*
import java.util.concurrent.TimeUnit

class TagsFragment : BaseFragment(), TagsPresenter.ITagsView {

    private lateinit var timeEntryActivity: TimeEntryActivity
    private lateinit var presenter: TagsPresenter
    private lateinit var adapter: TagsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)

        // The host must be a TimeEntryActivity, or this cast throws.
        timeEntryActivity = activity as TimeEntryActivity

        // The fragment takes the activity's presenter rather than building its own, so it only
        // attaches and detaches it.
        presenter = timeEntryActivity.tagsPresenter
        adapter = TagsAdapter(presenter, context)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_tags, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {

        toolbar.setTitle(R.string.edit_time_entry_tags)
        timeEntryActivity.setSupportActionBar(toolbar)
        timeEntryActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        timeEntryActivity.supportActionBar?.setDisplayShowHomeEnabled(true)

        //on search query text changeListener
        Observable.create<String> { emitter ->
            search.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Submitting emits nothing; searches come only from text changes.
                override fun onQueryTextSubmit(query: String?): Boolean {
                    return true
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    // Every edit is pushed into the stream, including the change to an empty
                    // query.
                    emitter.onNext(newText)
                    return true
                }

            })
        }
                .debounce(200, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Runs on the main thread only after 200 ms with no newer text. Typing "abc"
                    // quickly therefore gives a single search("abc").
                    presenter.search(it)
                }

        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter

        swipeRefresh.setOnRefreshListener {
            presenter.refreshTags()
        }

        // Both listeners hide the keyboard and return false, so the touch still goes on to
        // scrolling and pull-to-refresh.
        swipeRefresh.setOnTouchListener { _, _ -> closeKeyboard(activity);false }
        recyclerView.setOnTouchListener { _, _ -> closeKeyboard(activity);false }

        saveButton.setOnClickListener {
            presenter.saveTags()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Attaching here, after onViewCreated, means the presenter's callbacks find the synthetic
        // views already in place.
        presenter.attachView(this)
    }

    override fun setRefreshing(refreshing: Boolean) {
        swipeRefresh.isRefreshing = refreshing
    }

    override fun getRootView(): View {
        return rootView
    }

    override fun onPause() {
        closeKeyboard(activity)
        super.onPause()
    }

    override fun onDestroyView() {
        // Detached before the views go away, so the presenter stops calling into them.
        presenter.detachView()
        super.onDestroyView()
    }

    override fun setSelectedCount(count: Int) {
        // For a count of 3 this shows "3" then a space and the selected-label string.
        selectedCount.text = "$count ${getString(R.string.edit_time_entry_tags_selected)}"
    }

    override fun notifyRecyclerViewDataChanged() {
        adapter.notifyDataSetChanged()
    }

    override fun showEmptyView() {
        // The empty state hides the list, the shadow and the manager container; showData reverses
        // all four.
        recyclerView.visibility = View.GONE
        bottomShadow.visibility = View.GONE
        managerContainer.visibility = View.GONE
        emptyView.visibility = View.VISIBLE
    }

    override fun showData() {
        emptyView.visibility = View.GONE
        bottomShadow.visibility = View.VISIBLE
        managerContainer.visibility = View.VISIBLE
        recyclerView.visibility = View.VISIBLE
    }
}
