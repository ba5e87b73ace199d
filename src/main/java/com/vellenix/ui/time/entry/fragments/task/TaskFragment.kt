/*
 * Shows a searchable list of recent time-entry descriptions and passes the user's choice to a
 * presenter that it shares with the hosting TimeEntryActivity. Text typed in the search field is
 * debounced and sent to TaskPresenter.search. The presenter filters its items and calls back
 * through the ITaskView methods to switch between the empty view and the list, or to refresh the
 * adapter. The presenter is attached only after the layout exists, and it is detached together
 * with the search subscription when the view is destroyed.
 */
package com.vellenix.ui.time.entry.fragments.task

import android.os.Bundle
import android.support.v7.widget.AppCompatEditText
import android.support.v7.widget.AppCompatTextView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView

import com.vellenix.R
import com.vellenix.ui.base.BaseFragment
import com.vellenix.ui.time.entry.TimeEntryActivity
import com.vellenix.utils.closeKeyboard
import com.vellenix.utils.showKeyboard

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

import java.util.concurrent.TimeUnit

class TaskFragment : BaseFragment(), TaskPresenter.ITaskView {

    private lateinit var timeEntryActivity: TimeEntryActivity
    private lateinit var presenter: TaskPresenter
    private lateinit var adapter: TaskAdapter
    /**
     * Kept so that onDestroyView can dispose it, which stops any further presenter.search calls
     * for this view.
     */
    private var searchTask: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)

        // The presenter is taken from the host activity rather than created here, so its item list
        // and query survive in the activity. The adapter reads its item count and row binding from
        // that same presenter.
        timeEntryActivity = activity as TimeEntryActivity
        presenter = timeEntryActivity.taskPresenter
        adapter = TaskAdapter(presenter, context!!)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_task, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        requireView().findViewById<Toolbar>(R.id.toolbar).title = ""
        val activity = activity as TimeEntryActivity
        activity.setSupportActionBar(requireView().findViewById(R.id.toolbar))
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        activity.supportActionBar?.setDisplayShowHomeEnabled(true)

        // Each text change emits the trimmed query, and debounce keeps only the last value of a
        // burst. Typing "abc" quickly therefore gives one search for "abc", 200 ms after the last
        // key. Debounce delivers on a background scheduler, so observeOn moves the result back to
        // the main thread before the presenter touches views.
        searchTask = Observable.create<String> { emitter ->
            requireView().findViewById<AppCompatEditText>(R.id.search).addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                }

                override fun beforeTextChanged(charSequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(charSequence: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    val query = charSequence.toString().trim()
                    // The clear button is toggled at once, ahead of the debounce, so it follows
                    // the text without delay.
                    requireView().findViewById<TextView>(R.id.clearSearch).visibility = if (query.isNotEmpty()) View.VISIBLE else View.GONE
                    emitter.onNext(query)
                }
            })
        }
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { query ->
                    presenter.search(query)
                }

        // Enter or the done action submits the trimmed text, and the presenter ignores blank text.
        // Returning false leaves other IME actions to their default handling.
        requireView().findViewById<AppCompatEditText>(R.id.search).setOnEditorActionListener { textView, id, _ ->
            if (id == R.id.done || id == EditorInfo.IME_NULL) {
                presenter.addNewDescription(textView.text.toString().trim())
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        // Clearing fires onTextChanged with an empty query, so the list resets through the same
        // debounced path.
        requireView().findViewById<TextView>(R.id.clearSearch).setOnClickListener { requireView().findViewById<AppCompatEditText>(R.id.search).setText("") }

        requireView().findViewById<AppCompatEditText>(R.id.search).requestFocus()
        activity.showKeyboard()

        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Attached here because attachView calls initView at once, and initView looks up views
        // through requireView.
        presenter.attachView(this)
    }

    override fun onPause() {
        activity.closeKeyboard()
        super.onPause()
    }

    override fun onDestroyView() {
        // Detaching also resets the presenter's query. Disposing afterwards stops debounced
        // searches from reaching a destroyed view.
        presenter.detachView()
        searchTask?.dispose()
        super.onDestroyView()
    }

    override fun notifyRecyclerViewDataChanged() {
        adapter.notifyDataSetChanged()
    }

    override fun showEmptyView() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
        requireView().findViewById<AppCompatTextView>(R.id.emptyView).visibility = View.VISIBLE
    }

    override fun showData() {
        requireView().findViewById<AppCompatTextView>(R.id.emptyView).visibility = View.GONE
        requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
    }

    override fun getRootView(): View {
        return requireView().findViewById<LinearLayout>(R.id.rootView)
    }
}
