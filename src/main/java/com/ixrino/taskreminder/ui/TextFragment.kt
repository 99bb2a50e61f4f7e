/*
 * Builds a form for a task's title, description, reminder time and switch, filled from a
 * serialized "note" argument when arguments are present. A date dialog followed by a time dialog
 * sets the reminder time in epoch milliseconds and shows it formatted. On push, the input is
 * checked and a notification id is read from AppStatePreference. A launched coroutine then updates
 * or inserts the task through TaskDatabase and calls the host's pushNotification. onTaskSaved is
 * called right after launch returns, so it can run before the save finishes.
 */
package com.ixrino.taskreminder.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.android.material.switchmaterial.SwitchMaterial
import com.ixrino.taskreminder.KeyPreferences.AppStatePreference
import com.ixrino.taskreminder.R
import com.ixrino.taskreminder.db.TaskData
import com.ixrino.taskreminder.db.TaskDatabase

import java.util.Calendar

import kotlinx.coroutines.launch

/**
 * Edits an existing task when a "note" argument is supplied, otherwise creates a new one. The host
 * must implement TaskSaveListener.
 */
class TextFragment : ParentFragment() {
    var ettitle: EditText? = null
    var etdescription: EditText? = null
    var timepicked: TextView? = null
    var task: TaskData? = null
    /**
     * Null means no time has been picked yet, and the push handler refuses to save while it stays
     * null.
     */
    var futureTime: Long? = null
    var mSwitch: SwitchMaterial? = null
    /**
     * Mirrors the switch so the saved task and the notification get its current state; in edit
     * mode it starts from the stored task's value.
     */
    var ischecked: Boolean = false
    /**
     * Set in onAttach and cleared in onDetach, so calls through it are skipped once the fragment
     * is detached.
     */
    var listener: TaskSaveListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_text, container, false)

        val btnPush = view.findViewById<ImageButton>(R.id.push)
        val time = view.findViewById<ImageView>(R.id.time)
        etdescription = view.findViewById<EditText>(R.id.etDes)
        ettitle = view.findViewById<EditText>(R.id.etTitle)
        timepicked = view.findViewById<TextView>(R.id.timepicked)
        mSwitch = view.findViewById<SwitchMaterial>(R.id.switch1)

        time.setOnClickListener {
            pickDateTime()
        }


        if (arguments != null) {
            // The stored futureTime is a string and is parsed back to Long so it can be formatted
            // here and passed to pushNotification later.
            task = arguments?.getSerializable("note") as TaskData

            ettitle!!.setText(task!!.title)
            etdescription!!.setText(task!!.description.trim())
            futureTime = task!!.futureTime.toLong()
            timepicked!!.text = maketimeformat(futureTime!!)
            mSwitch!!.isChecked = task!!.isChecked
            ischecked = task!!.isChecked
        } else
            futureTime = null

        mSwitch!!.setOnCheckedChangeListener { _, isChecked ->
            ischecked = isChecked
        }

        btnPush.setOnClickListener {
            // The title is trimmed first, so a title of only spaces counts as empty.
            if (ettitle!!.text.trim().isEmpty() || futureTime == null)
                Toast.makeText(
                    context,
                    "Enter Both Title And Schedule Time",
                    Toast.LENGTH_SHORT
                ).show()
            else {
                var notiId: Int = 0
                val title: String
                val description: String


                // Read for both cases, but an edit later replaces it with the notification id
                // already stored on the task.
                notiId = AppStatePreference().getNotificationId(requireContext())

                title = ettitle?.text.toString()
                description = etdescription?.text.toString()

                launch {
                    val newTask = TaskData(
                        ischecked,
                        title,
                        description,
                        dateandtime(),
                        futureTime.toString(),
                        notiId

                    )
                    // If the fragment has lost its context by the time the coroutine runs, nothing
                    // is saved and no notification is pushed.
                    val wContext = context ?: return@launch
                    if (task != null) {
                        // Copying the id makes updateTask target the existing row instead of a new
                        // one.
                        newTask.id = task!!.id
                        newTask.notificationId = task!!.notificationId
                        TaskDatabase(wContext).getTaskDao().updateTask(newTask)
                        notiId= task!!.notificationId
                        // 1 marks an update of an existing task
                        listener?.pushNotification(futureTime!!,title,description,notiId.toLong(),1,ischecked)

                    } else {
                        // Advances the stored counter so the next new task gets a fresh id: if
                        // this task takes 5, the counter becomes 6.
                        AppStatePreference().updateNotificationId(requireContext(),notiId+1)
                        TaskDatabase(wContext).getTaskDao().addTask(newTask)
                        // 0 marks a newly added task
                        listener?.pushNotification(futureTime!!,title,description,notiId.toLong(),0,ischecked)
                    }

                }

                listener?.onTaskSaved()
            }
        }

        return view
    }


    /**
     * Returns the current epoch milliseconds as a string and stores it as the task's save time.
     */
    fun dateandtime(): String {
        val date = System.currentTimeMillis()
        return date.toString()
    }

    /**
     * The oldnew argument is 1 for an edited task and 0 for a new one.
     */
    interface TaskSaveListener {
        fun pushNotification(
            timeInMilliSeconds: Long,
            title: String,
            desc: String,
            notificationId: Long,
            oldnew: Int,
            isChecked: Boolean
        )
        fun onTaskSaved()
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement TaskSaveListener.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is TaskSaveListener) {
            listener = context
        } else {
            throw RuntimeException(requireContext().toString())
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun pickDateTime() {
        val currentDateTime = Calendar.getInstance()
        val startYear = currentDateTime.get(Calendar.YEAR)
        val startMonth = currentDateTime.get(Calendar.MONTH)
        val startDay = currentDateTime.get(Calendar.DAY_OF_MONTH)
        val startHour = currentDateTime.get(Calendar.HOUR_OF_DAY)
        val startMinute = currentDateTime.get(Calendar.MINUTE)

        // Both dialogs open at the current date and time, and the time dialog appears only after a
        // date is chosen; false selects a 12-hour clock.
        DatePickerDialog(requireContext(), { _, year, month, day ->
            TimePickerDialog(requireContext(), { _, hour, minute ->
                val pickedDateTime = Calendar.getInstance()
                // Seconds, and milliseconds on the next line, are zeroed so the reminder lands
                // exactly on the picked minute; the dialog's month is 0-based like Calendar's.
                pickedDateTime.set(year, month, day, hour, minute, 0)
                pickedDateTime.set(Calendar.MILLISECOND, 0)

                futureTime = pickedDateTime.timeInMillis

                timepicked?.text = futureTime?.let { maketimeformat(it) }

            },
                startHour, startMinute, false).show()
        },
            startYear, startMonth, startDay).show()
    }

    /**
     * hh gives a 12-hour hour and a adds the AM/PM marker, matching the 12-hour time dialog.
     */
    fun maketimeformat(c: Long): String =
        DateFormat.format("dd MMM yyyy hh:mm a", c).toString()
}
