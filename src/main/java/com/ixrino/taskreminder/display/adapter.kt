/*
 * Binds a mutable list of task rows to RecyclerView cards showing the title, description,
 * formatted due time, a repeat icon and a completed or upcoming status. The context must implement
 * Update: tapping a card asks it to edit the row, and ticking the checkbox asks it to delete the
 * row and also notifies the optional ItemDeleteListener. The adapter never removes rows from notes
 * itself; it only signals the change.
 */
package com.ixrino.taskreminder.display

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.ixrino.taskreminder.R
import com.ixrino.taskreminder.db.TaskData

class adapter(val notes: MutableList<TaskData>, val context: Context) :
    RecyclerView.Adapter<adapter.viewholder>() {
    class viewholder(view: View) : RecyclerView.ViewHolder(view) {

        val title: MaterialTextView = view.findViewById(R.id.tvT)
        val desc: MaterialTextView = view.findViewById(R.id.tvD)

        val checkBox: CheckBox = view.findViewById(R.id.checkBox)
        val item: CardView = view.findViewById(R.id.item)
        val tvStatus: MaterialTextView = view.findViewById(R.id.tvStatus)
        val tv3: TextView = view.findViewById(R.id.tv3)
        val everyDay: ImageView = view.findViewById(R.id.everyDay)
    }

    var listener: Update? = null
    var itemDeleteListener: ItemDeleteListener? = null

    interface Update {
        fun deleteNote(notes: TaskData)
        fun update(notes: TaskData)
    }

    interface ItemDeleteListener {
        fun OnItemClick(position: Int, note: TaskData)
    }

    fun setOnItemDeleteListener(listener: ItemDeleteListener) {
        this.itemDeleteListener = listener
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): viewholder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item,parent,false)

        // Casts the constructor's context, not the parent's, so a context that does not implement
        // Update throws ClassCastException here.
        listener = context as Update

        return viewholder(view)
    }

    override fun onBindViewHolder(holder: viewholder, position: Int) {

        holder.title.text = notes[position].title
        holder.desc.text = notes[position].description
        // futureTime holds epoch milliseconds as a string; a value that is not numeric throws
        // NumberFormatException.
        holder.tv3.text = maketimeformat(notes[position].futureTime.toLong())

        if ((notes[position].isChecked)) {
            holder.everyDay.visibility = View.VISIBLE

        } else {

            holder.everyDay.visibility = View.INVISIBLE
        }

        val currTime = dateandtime().toLong()
        // A due time equal to or before now counts as completed; for example, futureTime 1000 with
        // a current time of 1000 shows completed.
        if (notes[position].futureTime.toLong() <= currTime) {
            holder.tvStatus.text = holder.item.context.getString(R.string.completed)
            holder.tvStatus.setTextColor(Color.parseColor("#25721e"))
        }else{
            holder.tvStatus.text = holder.item.context.getString(R.string.upcoming)
            holder.tvStatus.setTextColor(Color.parseColor("#006f73"))
        }
        // Holders are recycled, so the box is cleared on every bind; otherwise a tick left from an
        // earlier row would still show.
        holder.checkBox.isChecked = false
        holder.checkBox.setOnClickListener {

            listener?.deleteNote(notes[position])
            itemDeleteListener?.OnItemClick(position, notes[position])
            notifyItemRemoved(position)
            // After the single-item removal notice, a full refresh rebinds every visible row.
            notifyDataSetChanged()
        }
        holder.item.setOnClickListener {
            listener?.update(notes[position])
        }

    }

    /**
     * Formats epoch milliseconds with the device's default locale and time zone as day, short
     * month name, year and 12-hour time with an AM/PM marker.
     */
    fun maketimeformat(c: Long): String {
        return DateFormat.format("dd MMM yyyy hh:mm a", c).toString()
    }

    /**
     * Returns the current epoch milliseconds as a decimal string, which onBindViewHolder parses
     * back to a Long.
     */
    fun dateandtime(): String {
        val currentTime = System.currentTimeMillis()
        return currentTime.toString()
    }


    override fun getItemCount(): Int {
        return notes.size
    }


}
