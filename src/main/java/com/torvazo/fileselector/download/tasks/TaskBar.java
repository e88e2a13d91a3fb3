/*
 * Builds a two-tab sliding side panel, with tasks at position 0 and the clipboard at position 1,
 * and keeps it in step with the shared TaskClipboard singleton. The constructor registers this bar
 * as the singleton's TaskListener. Task and clipboard changes then arrive as onStarted or
 * onFinished, which refresh the matching grid, switch tabs, and open or hide the panel. Both grid
 * adapters are given the singleton's own lists, so notifyDataSetChanged shows their current
 * contents. The public panel-moving methods post their work through the handler. Call detach or
 * destroy to unregister and close the panel.
 */
package com.torvazo.fileselector.download.tasks;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvazo.common.ClickListener;
import com.torvazo.common.EventLog;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.comps.SlidingSideTab;
import com.torvazo.common.task.Callbacks;
import com.torvazo.common.task.Settings2;
import com.torvazo.common.task.UpdateListener;
import com.torvazo.common.beans.TaskResult;
import com.torvazo.fileselector.MyApp;
import com.torvazo.fileselector.R;
import com.torvazo.fileselector.adapter.SelectionGridAdapter;
import com.torvazo.fileselector.adapter.TaskAdapter;
import com.torvazo.fileselector.beans.ItemWrapper;
import com.torvazo.fileselector.chooser.explorer.ChooserFragment;
import com.torvazo.fileselector.model.TaskListener;
import com.torvazo.fileselector.model.TaskSource;
import com.torvazo.fileselector.operations.AppHelper;
import com.torvazo.fileselector.operations.AppSettings;
import com.torvazo.fileselector.operations.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class TaskBar implements TaskListener {
    private final static String TAG = TaskBar.class.getName();

    /**
     * Implemented by the panel's owner: onPanelToggled is called at the end of each open or close
     * state change, and getFragment supplies the fragment that Paste tries to paste into.
     */
    public interface TaskBarHost {
        void onPanelToggled(boolean isOpen);
        Fragment getFragment();
    }

    private final TaskBarHost host;
    private final Context context;
    /**
     * EventLog serves as the Handler that the panel-moving methods post to, so those methods
     * return before the panel actually changes.
     */
    private final Handler handler;
    private final AppSettings settings;

    private final ViewGroup rootView;
    private final TabLayout tabLayout;
    private final ViewGroup contentView;
    private final SlidingSideTab slidingPanel;

    /**
     * Assigned during construction by createTasksView and createClipboardView; the refresh helpers
     * still check for null before using them.
     */
    private TaskAdapter taskAdapter;
    private SelectionGridAdapter clipboardAdapter;

    /**
     * Inflates the panel, wires the tabs, embeds the content in parent through SlidingSideTab,
     * registers with TaskClipboard and resumes unfinished tasks. Only tasksView is put into
     * contentView here, so the tasks grid is what shows first.
     */
    public TaskBar(RelativeLayout parent, TaskBarHost host) {
        this.context = parent.getContext();
        this.host = host;
        settings = AppSettings.getInstance(context);
        handler = new EventLog(MyApp.getInstance());

        LayoutInflater i = LayoutInflater.from(context);

        // Inflated with a null parent, so the layout's root params are not applied; the view is
        // later handed to slidingPanel.setContent.
        rootView = (ViewGroup)i.inflate(R.layout.task_bar, null);

        tabLayout = (TabLayout)rootView.findViewById(R.id.tabLayout);
        contentView = (ViewGroup)rootView.findViewById(R.id.contentView);

        // The order of addTab calls fixes the positions 0 and 1 used in onTabSelected,
        // onStateChanged and onStarted. Reordering them breaks all three.
        final View tasksView = createTasksView(i);

        tabLayout.addTab(tabLayout.newTab().setText(R.string.tasks));

        final View clipboardView = createClipboardView(i);

        tabLayout.addTab(tabLayout.newTab().setText(R.string.clipboard));

        // One params object is reused every time a tab's view is swapped into contentView.
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        contentView.addView(tasksView, lp);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // contentView holds one tab view at a time, and removing first keeps a swap from
                // stacking two children. Any position other than 0 or 1 leaves it empty.
                contentView.removeAllViews();
                if(tab.getPosition() == 0)
                    contentView.addView(tasksView, lp);
                else
                if(tab.getPosition() == 1)
                    contentView.addView(clipboardView, lp);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) { }

            @Override
            public void onTabReselected(TabLayout.Tab tab) { }
        });

        Drawable handle1 = AppHelper.getBodyIconDrawable(context, R.drawable.ic_keyboard_arrow_right);
        Drawable handle2 = AppHelper.getBodyIconDrawable(context, R.drawable.ic_keyboard_arrow_left);

        slidingPanel = new SlidingSideTab(parent, 0);
        // The drag threshold is 120 dp, converted to pixels by StorageUtils.dpToPx for the current
        // resources.
        slidingPanel.setThreshold(StorageUtils.dpToPx(context.getResources(), 120));

        slidingPanel.setContent(rootView);
        slidingPanel.setLeftIcon(handle1);
        slidingPanel.setRightIcon(handle2);

        slidingPanel.setStateListener(new SlidingSideTab.StateListener() {
            @Override
            public void onStateChanged(boolean isOpen) {
                // Both grids are refreshed only on opening, because refreshTasksView and
                // refreshClipboardView do nothing while isPanelOpen is false.
                if(isOpen) refreshViews();

                // The clipboard's image loader is paused while the panel is closed. It resumes
                // and the grid is redrawn on open.
                if(getCurrentTabPosition() == 1)
                    if(isOpen) {
                        clipboardAdapter.getImageLoader().setPaused(false);
                        clipboardAdapter.notifyDataSetChanged();
                    }else clipboardAdapter.getImageLoader().setPaused(true);

                // The host is told last, after the grids and the image loader have been updated.
                TaskBar.this.host.onPanelToggled(isOpen);
            }
        });

        // When StorageUtils.isRightToLeft reports true, the panel moves to the left edge.
        if(StorageUtils.isRightToLeft(context))
            slidingPanel.setSide(SlidingSideTab.Side.LEFT);

        // TaskClipboard keeps a single listener, so this replaces whatever listener was registered
        // before.
        TaskClipboard.getInstance().setListener(this);

        // Runs after both adapters exist, because the update listeners attached here call
        // refreshTasksView.
        startPendingTasks();
    }

    /**
     * TabLayout returns -1 when no tab is selected.
     */
    public int getCurrentTabPosition() { return tabLayout.getSelectedTabPosition(); }

    /**
     * idx must be 0 or 1. For any other value getTabAt returns null and the select call throws a
     * NullPointerException.
     */
    public void selectTab(int idx) { tabLayout.getTabAt(idx).select(); }

    /**
     * A partly dragged panel is not fully open, so it counts as closed for the refresh checks.
     */
    public boolean isPanelOpen() { return slidingPanel.isFullyOpen(); }

    public void setPanelHeight(int offset) { slidingPanel.setOffset(offset); }

    public void setPanelExpanded(final boolean expand) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                slidingPanel.setOpen(expand);
            }
        });
    }

    public void openPanel() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                slidingPanel.open();
            }
        });
    }

    public void updateLayoutParams(final WindowManager.LayoutParams params) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                slidingPanel.setWindowParams(params);
                slidingPanel.refresh();
            }
        });
    }

    public void refreshPanel() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                slidingPanel.refresh();
            }
        });
    }

    /**
     * setOpen(false) and close() run together in the same posted Runnable.
     */
    public void hidePanel() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                slidingPanel.setOpen(false);
                slidingPanel.close();
            }
        });
    }

    /**
     * isEmpty counts both tasks and clipboard items, so a single clipboard item is enough to open
     * the panel.
     */
    public void showPanelIfHasTasks() {
        if(!TaskClipboard.getInstance().isEmpty())
            openPanel();
    }

    public void hidePanelIfEmpty() {
        if(TaskClipboard.getInstance().isEmpty())
            hidePanel();
    }

    /**
     * hidePanel is only posted, so the panel closes after detach returns. The listener is cleared
     * at once, so later TaskClipboard changes stop reaching this bar.
     */
    public void detach() {
        hidePanel();

        TaskClipboard.getInstance().setListener(null);
    }

    /**
     * Detaches first, then releases the clipboard adapter's resources if the adapter was created.
     */
    public void destroy() {
        detach();

        if(clipboardAdapter != null)
            clipboardAdapter.releaseResources();
    }

    @Override
    public void onStarted(TaskSource type, Object[] items) {
        if(items == null || items.length == 0) return;

        switch (type) {
            case TASK:
                refreshTasksView();

                for(Object o : items)
                    attachTaskListener((Settings2)o);

                AppHelper.startBackService(context);

                break;

            case CLIPBOARD:
                for(Object o : items)
                    ((ItemWrapper)o).setSelected(true);

                refreshClipboardView();
                break;

            default:
                throw new IllegalArgumentException("Unk. taskbar content type: " + type);
        }

        selectTab(type == TaskSource.TASK? 0: 1);

        openPanel();
    }

    @Override
    public void onFinished(TaskSource type, Object[] items) {
        switch (type)
        {
            case TASK:
                refreshTasksView();
                break;

            case CLIPBOARD:
                refreshClipboardView();
                break;

            default:
                throw new IllegalArgumentException("Unk. taskbar content type: " + type);
        }

        hidePanelIfEmpty();
    }

    /**
     * Builds the tasks tab: a grid with 200 dp columns and 10 dp spacing over the singleton's task
     * list, plus Clear and Cancel buttons. Both buttons split the tasks by the same test, a
     * non-null result that reports isElapsedKnown. Clear removes the tasks that pass the test, and
     * Cancel calls cancelTask on the rest.
     */
    private View createTasksView(LayoutInflater i) {
        View v = i.inflate(R.layout.task_view, null);

        GridView gv = (GridView)v.findViewById(R.id.gridView);

        TextView btnClear = (TextView)v.findViewById(R.id.textViewClear);
        TextView btnCancel = (TextView)v.findViewById(R.id.textViewCancel);

        gv.setColumnWidth(StorageUtils.dpToPx(context.getResources(), 200));
        int x = StorageUtils.dpToPx(context.getResources(), 10);
        gv.setHorizontalSpacing(x);
        gv.setVerticalSpacing(x);

        // The adapter gets the singleton's list itself, so removals made through TaskClipboard
        // appear on the next notifyDataSetChanged.
        taskAdapter = new TaskAdapter(context, TaskClipboard.getInstance().getTasks(), this);

        gv.setAdapter(taskAdapter);

        btnClear.setCompoundDrawablesWithIntrinsicBounds(
                null, AppHelper.getAudioIconDrawable(context,R.drawable.ic_clear_all), null, null);

        btnCancel.setCompoundDrawablesWithIntrinsicBounds(
                null, AppHelper.getAudioIconDrawable(context,R.drawable.ic_close), null, null);

        btnClear.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                // Loops over a snapshot because removeTask changes the list. Removes only tasks
                // whose result is non-null and reports isElapsedKnown.
                for(Settings2 t : TaskClipboard.getInstance().getTaskArray()) {
                    TaskResult tf = t.getResult();
                    if(tf != null && tf.isElapsedKnown())
                        TaskClipboard.getInstance().removeTask(t);
                }
            }
        });

        btnCancel.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                // Loops over a snapshot array and cancels each task that Clear would leave in
                // place, meaning its result is null or its elapsed time is not known.
                for(Settings2 t : TaskClipboard.getInstance().getTaskArray()) {
                    TaskResult tf = t.getResult();
                    if(tf == null || !tf.isElapsedKnown())
                        t.cancelTask();
                }
            }
        });

        return v;
    }

    /**
     * Builds the clipboard tab: a fast-scroll grid over the singleton's clipboard list, whose
     * adapter is also handed the info label and the select button, plus Clear, Select and Paste
     * buttons.
     */
    private View createClipboardView(LayoutInflater i) {
        View v = i.inflate(R.layout.clipboard_view, null);

        GridView gv = (GridView)v.findViewById(R.id.gridView);
        TextView tvSize = (TextView)v.findViewById(R.id.textViewInfo);
        TextView btnClear = (TextView)v.findViewById(R.id.textViewClear);
        TextView btnSelect = (TextView)v.findViewById(R.id.textViewSelect);
        TextView btnPaste = (TextView)v.findViewById(R.id.textViewPast);

        gv.setFastScrollEnabled(true);
        ViewUtils.setGridColumnWidth(gv, R.dimen.ChooserGridColumnWidth);

        clipboardAdapter = new SelectionGridAdapter(gv,
                TaskClipboard.getInstance().getClipboardItems(),
                tvSize, btnSelect, AppHelper.createMemoryCache(context));

        gv.setAdapter(clipboardAdapter);

        // The label starts blank; tvSize was passed to the adapter above.
        tvSize.setText("");

        btnClear.setCompoundDrawablesWithIntrinsicBounds(
                null, AppHelper.getAudioIconDrawable(context,R.drawable.ic_clear_all), null, null);

        btnSelect.setCompoundDrawablesWithIntrinsicBounds(
                null, AppHelper.getAudioIconDrawable(context,R.drawable.ic_select_all), null, null);

        btnPaste.setCompoundDrawablesWithIntrinsicBounds(
                null, AppHelper.getAudioIconDrawable(context,R.drawable.ic_paste), null, null);

        gv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The image loader is suspended during touch scrolling and flings. When scrolling
                // ends, the grid is redrawn.
                if(scrollState == SCROLL_STATE_TOUCH_SCROLL
                        || scrollState == SCROLL_STATE_FLING)
                    clipboardAdapter.getImageLoader().setSuspended(true);
                else {
                    clipboardAdapter.getImageLoader().setSuspended(false);
                    clipboardAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
        });

        btnClear.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                // clearClipboardItems reports onFinished, which refreshes the grid and may hide
                // the panel.
                TaskClipboard.getInstance().clearClipboardItems();
            }
        });

        btnSelect.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                // One button toggles between the two actions: selectAll while the adapter reports
                // isSelectAllShown, and deselectAll otherwise.
                if(clipboardAdapter.isSelectAllShown())
                    clipboardAdapter.selectAll();
                else
                    clipboardAdapter.deselectAll();
            }
        });

        btnPaste.setOnClickListener(new ClickListener() {
            @Override
            public void onClick(View v) {
                // Works on a snapshot array and passes on only the selected wrappers. For example,
                // five items with two selected pastes two, and none selected shows the
                // no_selected_item toast.
                ItemWrapper[] wrapper = TaskClipboard.getInstance().getClipboardItemArray();

                if(wrapper.length == 0) return;

                List<ItemWrapper> selection = new ArrayList<>();
                for(ItemWrapper w : wrapper)
                    if(w.isSelected())
                        selection.add(w);

                if(selection.isEmpty()) {
                    StorageUtils.showToast(context, context.getString(R.string.no_selected_item));
                    return;
                }

                Fragment f = host.getFragment();
                if(f instanceof ChooserFragment) {
                    ChooserFragment dc = (ChooserFragment)f;

                    // Pasting is possible only into a ChooserFragment that acceptsPaste. Every
                    // other case shows the unsupported-operation toast.
                    if(dc.acceptsPaste()) {
                        // The panel collapses only when onFilesChosen returns true. Either way,
                        // the return that follows skips the unsupported-operation toast.
                        if(dc.onFilesChosen(
                                selection.toArray(new ItemWrapper[selection.size()]),
                                new Callbacks.Consumer<String[]>() {
                                    @Override
                                    public void accept(String[] names) {
                                        // Pasted items leave the clipboard only when
                                        // isTbSelfCleaningClipboard is on. Otherwise they stay for
                                        // further pastes.
                                        if (settings.isTbSelfCleaningClipboard())
                                            TaskClipboard.getInstance().removeClipboardItemsByName(names);
                                    }
                                }))
                            TaskBar.this.setPanelExpanded(false);
                        return;
                    }
                }

                StorageUtils.showToast(context,
                        context.getString(R.string.unsupported_operation_go_to_local_or_external_storage));
            }
        });

        return v;
    }

    /**
     * Skips the redraw while the panel is not fully open; onStateChanged refreshes when the panel
     * opens, so updates made while it was closed still appear.
     */
    private void refreshTasksView() {
        if(isPanelOpen() && taskAdapter != null)
            taskAdapter.notifyDataSetChanged();
    }

    private void refreshClipboardView() {
        if(isPanelOpen() && clipboardAdapter != null) {
            clipboardAdapter.notifyDataSetChanged();
        }
    }

    private void refreshViews() {
        refreshTasksView();

        refreshClipboardView();
    }

    /**
     * Resumes tasks left unfinished in the singleton. Each one is attached to this bar's context
     * and given an update listener, so its progress redraws the grid. Finished tasks get neither.
     */
    private void startPendingTasks() {
        for(Settings2 t : TaskClipboard.getInstance().getTaskArray())
            if(!t.isFinished()) {
                t.attach(context);
                attachTaskListener(t);
            }
    }

    /**
     * Every update redraws the tasks grid. When this task is finished and no other task is
     * unfinished, the background service is stopped.
     */
    private void attachTaskListener(final Settings2 task) {
        task.apply(new UpdateListener() {
            @Override
            public void onUpdate(Message message) {
                refreshTasksView();

                if(task.isFinished() && !TaskClipboard.getInstance().hasUnfinishedTasks())
                    AppHelper.stopBackService(TaskBar.this.context);
            }
        });
    }
}
