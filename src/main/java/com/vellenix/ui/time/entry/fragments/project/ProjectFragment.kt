/*
 * Shows a searchable, pull-to-refresh list of projects to pick for a time entry, and leaves all
 * data and row logic to a presenter taken from the hosting TimeEntryActivity. onCreate fetches
 * that presenter and builds the adapter. onViewCreated wires the toolbar, the search box, the list
 * and the refresh gestures, then attaches itself, and the presenter calls back through the IView
 * methods to switch between the empty view and the list, stop the spinner and set the row count.
 * onDestroyView detaches from the presenter and disposes the search subscription.
 */
package com.vellenix.ui.time.entry.fragments.project

import android.app.Activity
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.vellenix.R
import com.vellenix.ui.base.BaseFragment
import com.vellenix.ui.time.entry.TimeEntryActivity
import com.vellenix.utils.closeKeyboard

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

import android.support.v7.widget.AppCompatTextView

class ProjectFragment : BaseFragment(), ProjectPresenter.IView {
  private lateinit var timeEntryActivity: TimeEntryActivity
  private lateinit var presenter: ProjectPresenter
  private lateinit var adapter: ProjectsAdapter
  private var searchTask: Disposable? = null

  companion object {
    private const val USER_PROFILE_ID: String = "user_profile_id"
    private const val FROM_TEAM_VIEW: String = "from_team_view"

    /**
     * The values travel in the arguments Bundle so they survive fragment recreation. onViewCreated
     * reads them back, with -1 and false as defaults.
     */
    fun newInstance(userProfileId: Int, fromTeamView: Boolean): ProjectFragment {
      val args = Bundle()
      args.putInt(USER_PROFILE_ID, userProfileId)
      args.putBoolean(FROM_TEAM_VIEW, fromTeamView)

      val fragment = ProjectFragment()
      fragment.arguments = args
      return fragment
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setHasOptionsMenu(true)
    // The cast throws if any other activity hosts this fragment. The presenter is taken from the
    // activity rather than created here.
    timeEntryActivity = activity as TimeEntryActivity
    presenter = timeEntryActivity.projectPresenter
    adapter = ProjectsAdapter(presenter, context)
  }

  override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater!!.inflate(R.layout.fragment_project, container, false)
  }

  override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
    view!!.findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.edit_time_entry_project)
    timeEntryActivity.setSupportActionBar(view.findViewById(R.id.toolbar))
    timeEntryActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    timeEntryActivity.supportActionBar?.setDisplayShowHomeEnabled(true)

    // Each text change in the SearchView is pushed into this Observable. The listener is installed
    // only when the Observable is subscribed to below. Submit returns true and starts no extra
    // search, because every change has already been emitted.
    val textChangeSubject = Observable.create(ObservableOnSubscribe<String> { emitter ->
      view.findViewById<SearchView>(R.id.search).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
        override fun onQueryTextSubmit(query: String?): Boolean {
          return true
        }

        override fun onQueryTextChange(newText: String): Boolean {
          emitter.onNext(newText)

          return true
        }
      })
    })

    // debounce waits for a 200 ms pause, so typing "abc" quickly produces a single search("abc").
    // debounce emits on another scheduler, so observeOn brings the presenter call back to the main
    // thread, where it updates views.
    searchTask = textChangeSubject
        .debounce(200, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { text -> presenter.search(text) }

    view.findViewById<RecyclerView>(R.id.listView).layoutManager = LinearLayoutManager(context)
    view.findViewById<RecyclerView>(R.id.listView).adapter = adapter

    view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
      .setOnRefreshListener { presenter.refreshProjects() }
    // Touching the refresh area or the list hides the keyboard. Returning false lets the touch go
    // on to scrolling and pull-to-refresh.
    view.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
      .setOnTouchListener { _, _ ->
        (activity as Activity).closeKeyboard()
        false
      }
    view.findViewById<RecyclerView>(R.id.listView)
      .setOnTouchListener { _, _ ->
        (activity as Activity).closeKeyboard()
        false
      }

    // This runs last because attachView loads data at once and calls showData and setSize on this
    // view, which need the adapter and list already in place.
    presenter.attachView(this,
        arguments!!.getInt(USER_PROFILE_ID, -1),
        arguments!!.getBoolean(FROM_TEAM_VIEW, false))
  }

  override fun getRootView(): View {
    return view!!.findViewById<LinearLayout>(R.id.rootView)
  }

  override fun setRefreshing(refreshing: Boolean) {
    view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh).isRefreshing = refreshing
  }

  override fun showEmptyView() {
    view!!.findViewById<RecyclerView>(R.id.listView).visibility = View.GONE
    view!!.findViewById<AppCompatTextView>(R.id.emptyView).visibility = View.VISIBLE
  }

  override fun showData() {
    view!!.findViewById<AppCompatTextView>(R.id.emptyView).visibility = View.GONE
    view!!.findViewById<RecyclerView>(R.id.listView).visibility = View.VISIBLE
  }

  override fun setSize(size: Int) {
    adapter.setSize(size)
  }

  /**
   * Detaching first stops the presenter from calling into views that are being destroyed.
   * Disposing searchTask ends the debounced search pipeline.
   */
  override fun onDestroyView() {
    presenter.detachView()
    searchTask?.dispose()

    super.onDestroyView()
  }

  /**
   * Hides the keyboard whenever the screen is left.
   */
  override fun onPause() {
    (activity as Activity).closeKeyboard()

    super.onPause()
  }
}
