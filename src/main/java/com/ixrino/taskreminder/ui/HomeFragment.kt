package com.ixrino.taskreminder.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.ixrino.taskreminder.KeyPreferences.AppStatePreference
import com.ixrino.taskreminder.R
import com.ixrino.taskreminder.db.TaskData
import com.ixrino.taskreminder.db.TaskDatabase
import com.ixrino.taskreminder.display.adapter
import com.ixrino.taskreminder.notification.NotificationUtils

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * Lists all stored tasks and handles deletion with a Snackbar undo.
 */
class HomeFragment : ParentFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view: View =
            inflater.inflate(R.layout.fragment_home, container, false)

        /*Initialize the views and adapter*/
        val rv: RecyclerView = view.findViewById(R.id.rv)
        val notask: ConstraintLayout = view.findViewById(R.id.notask)
        val coordinator: CoordinatorLayout = view.findViewById(R.id.coordinator)
        val mlayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        rv.hasFixedSize()
        rv.layoutManager = mlayoutManager

        /*Coroutine used to fetch all tasks in background and initialize recyclerview*/
        launch {
            // The context is null once the fragment is detached, and in that case nothing is
            // loaded or shown.
            context?.let { ctx ->
                /*list of all tasks stored in the database*/
                val list = TaskDatabase(ctx).getTaskDao().getAllTask()

                /*adapter to show each note and interact with them*/
                val taskAdapter = adapter(list, requireContext())
                rv.adapter = taskAdapter

                /*listener to interact with note when click on it*/
                taskAdapter.setOnItemDeleteListener(object : adapter.ItemDeleteListener {
                    // The row leaves the in-memory list at once. Undo puts the same TaskData back
                    // at the same position, writes it to the database again and sets its alarm again.
                    override fun OnItemClick(position: Int, note: TaskData) {

                        /*first remove the selected note and notify the adapter*/
                        list.removeAt(position)
                        // notifyItemRemoved keeps adapter positions in line with list after
                        // removeAt, so position must still be valid for list.
                        rv.adapter?.notifyItemRemoved(position)

                        /*show a snack bar with an undo button to insert again the note if clicked*/
                        Snackbar.make(coordinator, "Task will be deleted", Snackbar.LENGTH_LONG)
                            .setAction("Undo") {
                                /*when undo is clicked insert again the note in database*/
                                MainScope().launch {
                                    // MainScope is not tied to this fragment, so the insert still
                                    // runs if the view is destroyed meanwhile.
                                    TaskDatabase(ctx).getTaskDao().addTask(note)
                                }
                                /*add the note in the list at the position where it was*/
                                list.add(position, note)

                                /*notify the adapter to make views again*/
                                rv.adapter?.notifyItemInserted(position)

                                /*set again the alarm that deleting the note cancelled, unless it was a one-time alarm already due*/
                                if (note.isChecked || note.futureTime.toLong() > System.currentTimeMillis())
                                    NotificationUtils().setNotification(note.futureTime.toLong(), activity!!, note.title, note.description, note.notificationId.toLong(), note.isChecked)

                                /*Increment the notification id by 1*/

                                val notificationId = AppStatePreference().getNotificationId(requireContext())
                                // Every Undo reads the stored notification id and writes it back
                                // plus one; for example, 7 becomes 8.
                                AppStatePreference().updateNotificationId(
                                    requireContext(),
                                    notificationId + 1
                                )


                            }.setAnchorView(activity!!.findViewById(R.id.add))
                            .setActionTextColor(Color.WHITE)
                            .setBackgroundTint(Color.BLACK)
                            .setTextColor(Color.WHITE)
                            .show()
                    }
                })

                // The empty-state view is only shown when the list is empty at load time. Deleting
                // the last task afterwards does not show it, and nothing here hides it again.
                if (list.isEmpty()) {
                    notask.visibility = View.VISIBLE
                }

            }
        }

        return view
    }


}
