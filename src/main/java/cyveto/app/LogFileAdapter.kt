/*
 * Shows one row per log file with a check box and remembers which rows are checked. The upload
 * screen reads the selection through getSelectedFiles and is told of each change through the
 * callback. The checked state lives in an array indexed by position and sized once from the list,
 * so the list must not change while the adapter is in use.
 */
package cyveto.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists the log files with a check box each. Every check change calls onSelectionChanged.
 */
class LogFileAdapter(
    private val logFiles: List<LogFile>,
    private val onSelectionChanged: () -> Unit
) : RecyclerView.Adapter<LogFileAdapter.ViewHolder>() {

    // Kept by position, because recycled rows are bound to other files.
    private val checked = BooleanArray(logFiles.size)

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val fileCheckBox: CheckBox = view.findViewById(R.id.fileCheckBox)
        val fileNameTextView: TextView = view.findViewById(R.id.fileNameTextView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_log_file, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.fileNameTextView.text = logFiles[position].name
        // Removing the listener first keeps the isChecked assignment below from firing the
        // recycled row's old listener and writing this state into another position.
        holder.fileCheckBox.setOnCheckedChangeListener(null)
        holder.fileCheckBox.isChecked = checked[position]
        holder.fileCheckBox.setOnCheckedChangeListener { _, isChecked ->
            checked[position] = isChecked
            onSelectionChanged()
        }
    }

    override fun getItemCount(): Int = logFiles.size

    fun getSelectedFiles(): List<LogFile> = logFiles.filterIndexed { index, _ -> checked[index] }
}
