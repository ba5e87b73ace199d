/*
 * Hosts the team view screen and serves as the view for TeamViewPresenter. The presenter pushes
 * state in through the IView methods: row count, empty, error or data state, groups, refresh and
 * progress. The fragment sends user input back to the presenter. Search text goes through a
 * debounced RxJava stream to presenter.search, group picks go through a popup menu to
 * onGroupSelected, and swipe-to-refresh calls refresh. The presenter is attached only after every
 * view is wired in onViewCreated, and it is detached in onDetach. The search subscription lasts
 * from onViewCreated to onDestroyView.
 */
package com.vellenix.ui.main.fragments.teamview

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.view.menu.MenuPopupHelper
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.vellenix.R
import com.vellenix.VelleNixApplication
import com.vellenix.core.Group
import com.vellenix.ui.base.BaseFragment
import com.vellenix.ui.main.MainActivity
import com.vellenix.ui.view.RobotoTextView
import com.vellenix.utils.closeKeyboard

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class TeamViewFragment : BaseFragment(), TeamViewPresenter.IView {

    private lateinit var presenter: TeamViewPresenter
    private lateinit var adapter: MembersAdapter
    private lateinit var mainActivity: MainActivity
    /**
     * Built by setGroups from a non-empty group list; while it is null, tapping the groups button
     * does nothing.
     */
    private var groupsPopup: PopupMenu? = null
    /**
     * Subscription to the debounced search stream, disposed in onDestroyView.
     */
    private var searchTask: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        mainActivity = activity as MainActivity
        // The presenter instance comes from the application rather than this fragment; withRouter
        // hands it the activity, and the returned presenter is the one the adapter and all
        // callbacks below use.
        presenter = VelleNixApplication.teamViewPresenter.withRouter(mainActivity)
        adapter = MembersAdapter(presenter, context!!)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater!!.inflate(R.layout.fragment_team_view, container, false)

    @SuppressLint("RestrictedApi")
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        (getView()!!.findViewById<Toolbar>(R.id.toolbar)).setTitle(R.string.title_team_view)
        (getView()!!.findViewById<Toolbar>(R.id.toolbar)).setSubtitle(R.string.today)

        mainActivity.setToolbar(getView()!!.findViewById(R.id.toolbar), false)

        // Search queries are debounced before being passed to the presenter
        searchTask = Observable.create(object: ObservableOnSubscribe<String> {
            // Runs on subscribe: it installs the query listener, which then pushes every text
            // change into the emitter.
            override fun subscribe(emitter: ObservableEmitter<String>) {
                (getView()!!.findViewById<SearchView>(R.id.search)).setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                    // Returning true marks submit as handled; queries reach the presenter only
                    // through text changes.
                    override fun onQueryTextSubmit(query: String?): Boolean {
                        return true
                    }

                    override fun onQueryTextChange(newText: String): Boolean {
                        emitter.onNext(newText)
                        return true
                    }   
                })
            }
        })
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object: Consumer<String> {
                    // Receives only text that stayed unchanged for 200 ms. For example, typing
                    // "a", "ab" and "abc" within that window gives one search("abc"). Because
                    // debounce emits on a background scheduler, observeOn moves this call to the
                    // main thread first.
                    override fun accept(query: String) {
                        presenter.search(query)
                    }
                })


        (getView()!!.findViewById<SearchView>(R.id.search)).setOnCloseListener(object : SearchView.OnCloseListener {
            // Shows the groups button again, which was hidden when search opened; returning false
            // lets SearchView run its own close.
            override fun onClose(): Boolean {
                getView()!!.findViewById<FrameLayout>(R.id.groupsView).visibility = View.VISIBLE
                presenter.onSearchClose()
                return false
            }
        })
        (getView()!!.findViewById<SearchView>(R.id.search)).setOnSearchClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                getView()!!.findViewById<FrameLayout>(R.id.groupsView).visibility = View.GONE
            }
        })
        (getView()!!.findViewById<FrameLayout>(R.id.groupsView)).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The popup exists only after setGroups has received at least one group.
                if (groupsPopup != null) {
                    // Anchors the popup's menu to the groups button with setForceShowIcon, so the
                    // icons added in setGroups are drawn. It needs the menu as a MenuBuilder, and
                    // the restricted API is covered by the SuppressLint on this method.
                    val menuHelper = MenuPopupHelper(
                            mainActivity,
                            groupsPopup?.menu as MenuBuilder,
                            getView()!!.findViewById(R.id.groupsView)
                    )
                    menuHelper.setForceShowIcon(true)
                    menuHelper.show()
                }
            }
        })
        (getView()!!.findViewById<FrameLayout>(R.id.cancelGroupSelection)).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                presenter.onCancelGroupSelection()
            }
        })
        (getView()!!.findViewById<RecyclerView>(R.id.listView)).layoutManager = LinearLayoutManager(context)
        (getView()!!.findViewById<RecyclerView>(R.id.listView)).adapter = adapter
        (getView()!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)).setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                presenter.refresh()
            }
        })
        (getView()!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)).setOnTouchListener(object : View.OnTouchListener {
            // Returning false leaves the touch unconsumed, so pull-to-refresh and list scrolling
            // still work after the keyboard closes.
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                closeKeyboard(activity)
                return false
            }
        })
        (getView()!!.findViewById<RecyclerView>(R.id.listView)).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                closeKeyboard(activity)
                return false
            }
        })

        // Attached last, so any view call the presenter makes on attach finds the listeners,
        // adapter and layout manager already set.
        presenter.attachView(this)
    }

    /**
     * Stops the search stream before the views go away; a query still inside the debounce window
     * is dropped.
     */
    override fun onDestroyView() {
        searchTask?.dispose()
        super.onDestroyView()
    }

    override fun onDetach() {
        presenter.detachView()
        super.onDetach()
    }

    override fun onPause() {
        closeKeyboard(activity)
        super.onPause()
    }

    override fun getRootView(): View = view!!.findViewById<LinearLayout>(R.id.rootView)

    override fun setRefreshing(refreshing: Boolean) {
        (view!!.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)).isRefreshing = refreshing
    }

    /**
     * showEmptyView, showData and showErrorView each leave exactly one of errorView, listView and
     * emptyView visible and hide the other two.
     */
    override fun showEmptyView() {
        (view!!.findViewById<TextView>(R.id.errorView)).visibility = View.GONE
        (view!!.findViewById<RecyclerView>(R.id.listView)).visibility = View.GONE
        (view!!.findViewById<AppCompatTextView>(R.id.emptyView)).visibility = View.VISIBLE
    }

    override fun showData() {
        (view!!.findViewById<TextView>(R.id.errorView)).visibility = View.GONE
        (view!!.findViewById<AppCompatTextView>(R.id.emptyView)).visibility = View.GONE
        (view!!.findViewById<RecyclerView>(R.id.listView)).visibility = View.VISIBLE
    }

    /**
     * Changes the row count and redraws the list; updateData redraws without changing the count.
     */
    override fun setSize(size: Int) {
        adapter.setSize(size)
    }

    override fun updateData() {
        adapter.notifyDataSetChanged()
    }

    override fun showProgress(visible: Boolean) {
        (view!!.findViewById<RelativeLayout>(R.id.progress)).visibility = if(visible) View.VISIBLE else View.GONE
    }

    override fun showErrorView() {
        (view!!.findViewById<RecyclerView>(R.id.listView)).visibility = View.GONE
        (view!!.findViewById<AppCompatTextView>(R.id.emptyView)).visibility = View.GONE
        (view!!.findViewById<TextView>(R.id.errorView)).visibility = View.VISIBLE
    }

    /**
     * An empty list hides the groups button and leaves any earlier popup in place; otherwise a new
     * popup replaces the previous one.
     */
    override fun setGroups(groups: List<Group>) {

        if(groups.isEmpty()) {
            view!!.findViewById<FrameLayout>(R.id.groupsView).visibility = View.GONE
        } else {
            view!!.findViewById<FrameLayout>(R.id.groupsView).visibility = View.VISIBLE

            groupsPopup = PopupMenu(mainActivity, view!!.findViewById(R.id.groupsView))

            // Each item's id is the group's id, so a click can pass itemId straight to the
            // presenter. All items share group 0 and order 0, so they keep the list order.
            groups.forEach { group ->
                groupsPopup?.menu?.add(0, group.id, 0, group.name)?.setIcon(R.drawable.ic_group)
            }

            groupsPopup?.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem?): Boolean {
                    presenter.onGroupSelected(item!!.itemId)
                    return true
                }
            })
        }
    }

    override fun setSearchVisibility(visible: Boolean) {
        (view!!.findViewById<SearchView>(R.id.search)).visibility = if(visible) View.VISIBLE else View.GONE
    }

    /**
     * Sets the checked group icon and shows teamContainer together, or reverts both.
     */
    override fun showGroupSelection(visible: Boolean) {
        if(visible) {
            view!!.findViewById<ImageView>(R.id.groupImageView).setImageResource(R.drawable.ic_group_checked)
            view!!.findViewById<LinearLayout>(R.id.teamContainer).visibility = View.VISIBLE
        } else {
            view!!.findViewById<ImageView>(R.id.groupImageView).setImageResource(R.drawable.ic_group)
            view!!.findViewById<LinearLayout>(R.id.teamContainer).visibility = View.GONE
        }
    }

    override fun setGroupName(name: String) {
        view!!.findViewById<RobotoTextView>(R.id.teamNameTextView).text = name
    }
}
