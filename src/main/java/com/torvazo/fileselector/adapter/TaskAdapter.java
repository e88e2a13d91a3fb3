/*
 * Renders each Settings2 task as a row of the task list shown in a TaskBar panel. getView derives
 * the title, message, description, icon and progress text from the task state in one pass. When
 * the task has finished with a result, it overrides those running-state values with a summary.
 * Completed rows hide the progress bar and may show a go-to button that collapses the host panel
 * before forwarding to the task's own listener. Tapping an unfinished row also collapses the panel
 * and opens the task's dialog.
 */
package com.torvazo.fileselector.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvazo.common.ClickListener;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.beans.NotifyBuilder;
import com.torvazo.common.beans.TaskResult;
import com.torvazo.common.task.Settings2;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.download.tasks.TaskBar;

import java.util.List;

public class TaskAdapter extends ArrayAdapter<Settings2> {

    private final LayoutInflater inflater;
    private final boolean rtl;
    private final TaskBar host;


    public TaskAdapter(Context context, List<Settings2> list, TaskBar host) {
        // Resource id 0 is passed because getView inflates task_item itself instead of using
        // ArrayAdapter's default view.
        super(context, 0, list);

        this.host = host;
        inflater = LayoutInflater.from(context);
        rtl = StorageUtils.isRightToLeft(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = inflater.inflate(R.layout.task_item, null);
        }

        final Settings2 item = getItem(position);
        NotifyBuilder notifyBuilder = item.getNotifyBuilder();
        TaskResult result = item.getResult();
        boolean warning = item.hasWarning();
        String title = warning ? getContext().getString(R.string.warning) : notifyBuilder.getTitle();
        String msg = item.getTitle();
        Drawable icon = warning ? notifyBuilder.getTaskBarWarningIconDrawable() : notifyBuilder.getTaskBarIconDrawable();
        String completedDesc = notifyBuilder.getSummary();
        int progress = item.getProgress();
        // A progress of -1 or less means unknown progress and makes the bar indeterminate.
        boolean indeterminate = progress <= -1;
        String progressText = "";
        boolean singleLine = true;
        boolean completed = false;

        // Running tasks with items show a 1-based position. For example, progress 40 at index 2 of
        // 5 items gives "40% - 3/5", or just "3/5" when indeterminate. Otherwise a known progress
        // shows only "40%".
        if (item.isRunning() && item.getItemCount() > 0) {
            progressText = indeterminate ? (item.getCurrentIndex() + 1) + "/" + item.getItemCount() :
                    progress + "% - " + (item.getCurrentIndex() + 1) + "/" + item.getItemCount();
        } else if (!indeterminate) {
            progressText = progress + "%";
        }

        // The warning text replaces the message only when the task has no title, and it may wrap
        // onto several lines.
        if (warning && item.getWarning() != null && msg == null) {
            msg = item.getWarning();
            singleLine = false;
        }

        // A finished task with a result switches the row to a summary. The tag becomes the
        // message, the builder title moves to the description, and the status depends on whether
        // the result is done, paused or failed.
        if (result != null && item.isFinished()) {
            completed = true;
            msg = notifyBuilder.getTag();
            completedDesc = notifyBuilder.getTitle();

            String status;

            if (result.isDone()) {
                status = notifyBuilder.getCompleteText();
            } else if (result.isPaused()) {
                // A paused result is reported with the canceled text.
                status = notifyBuilder.getCanceledText();
            } else {
                status = notifyBuilder.getFailedText();

                // On failure, the result's message, if any, replaces the tag and may wrap.
                if (result.getMessage() != null) {
                    msg = result.getMessage();
                    singleLine = false;
                }
            }

            // The status gets a success count when there were items; for example, 4 of 5 succeeded
            // gives "status (4/5)".
            title = item.getItemCount() > 0
                    ? status + " (" + item.getSuccessCount() + "/" + item.getItemCount() + ")" : status;
            indeterminate = false;
            // The progress text now shows the elapsed time instead of a percentage.
            progressText = StorageUtils.formatDuration(result.getElapsedMillis(), true);
        }

        TextView textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);

        textViewTitle.setText(title);

        // msg
        TextView textViewMessage = (TextView) view.findViewById(R.id.textViewMessage);

        textViewMessage.setSingleLine(singleLine);
        textViewMessage.setText(msg);

        // completed desc.
        TextView textViewDesc = (TextView) view.findViewById(R.id.textViewDesc);

        // The icon goes on the left in left-to-right layouts and on the right otherwise.
        textViewDesc.setCompoundDrawablesWithIntrinsicBounds(!rtl ? icon : null, null, !rtl ? null : icon, null);
        textViewDesc.setText(completedDesc);

        // progress
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        progressBar.setProgress(progress);
        progressBar.setIndeterminate(indeterminate);
        progressBar.setVisibility(completed ? View.GONE : View.VISIBLE);

        // progress text
        TextView textViewProgress = (TextView) view.findViewById(R.id.textViewProgress);

        textViewProgress.setText(progressText);

        final ImageView imageViewGoTo = (ImageView) view.findViewById(R.id.imageViewGoTo);

        // The go-to button is reset on every bind because rows are recycled. It is shown only when
        // a finished task has a click listener.
        if (completed) {
            final ClickListener listener = item.getClickListener();

            imageViewGoTo.setOnClickListener(listener != null ? new ClickListener() {
                @Override
                public void onClick(View view) {
                    host.setPanelExpanded(false);
                    listener.onClick(view);
                }
            } : null);

            imageViewGoTo.setVisibility(listener != null ? View.VISIBLE : View.GONE);
        } else {
            imageViewGoTo.setVisibility(View.GONE);
        }

        // A new listener is attached on every bind so that a recycled row acts on its current
        // item.
        view.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View view) {
                if (!item.isFinished()) {
                    host.setPanelExpanded(false);
                    item.showDialog();
                } else {
                    StorageUtils.showToast(getContext(), getContext().getString(R.string.operation_finished));
                }
            }
        });

        return view;
    }
}
