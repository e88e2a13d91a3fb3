/*
 * Keeps a process-wide task list and clipboard item list in one singleton and reports their
 * changes to a single TaskListener. The clipboard add and remove methods change the list first,
 * then call onStarted or onFinished with only the items that actually changed. addTask always
 * reports, and removeTask reports only when the task was present. Public readers return snapshot
 * arrays, while the package-private getters hand out the lists themselves for the grid adapters.
 */
package com.torvazo.fileselector.download.tasks;

import com.torvazo.common.task.Settings2;
import com.torvazo.fileselector.beans.LookupItem;
import com.torvazo.fileselector.beans.ItemWrapper;
import com.torvazo.fileselector.model.TaskListener;
import com.torvazo.fileselector.model.TaskSource;

import java.util.ArrayList;
import java.util.List;

public class TaskClipboard {
    private static final TaskClipboard instance = new TaskClipboard();

    /**
     * Holds at most one listener; setListener(null) stops all notifications.
     */
    private TaskListener listener;
    private final List<Settings2> tasks = new ArrayList<>();

    private final List<ItemWrapper> clipboardItems = new ArrayList<>();

    private TaskClipboard() {}

    public static TaskClipboard getInstance() { return instance; }

    List<Settings2> getTasks() { return tasks; }

    List<ItemWrapper> getClipboardItems() { return clipboardItems; }

    void setListener(TaskListener listener) { this.listener = listener; }

    /**
     * Copies the list before toArray, so callers can remove tasks while looping over the result.
     */
    public Settings2[] getTaskArray() {
        return new ArrayList<>(tasks).toArray(new Settings2[tasks.size()]);
    }

    public ItemWrapper[] getClipboardItemArray() {
        return new ArrayList<>(clipboardItems).toArray(new ItemWrapper[clipboardItems.size()]);
    }

    /**
     * True only when both lists are empty.
     */
    public boolean isEmpty() {
        return tasks.isEmpty() && clipboardItems.isEmpty();
    }

    /**
     * A task counts as unfinished while isFinished() is false.
     */
    public boolean hasUnfinishedTasks() {
        for(Settings2 t : new ArrayList<>(tasks))
            if(!t.isFinished())
                return true;
        return false;
    }

    public boolean hasClipboardItems() {
        return !clipboardItems.isEmpty();
    }

    /**
     * No duplicate check: the same task added twice is stored twice and reported twice.
     */
    public void addTask(Settings2 t) {
        tasks.add(t);

        if(listener != null)
            listener.onStarted(TaskSource.TASK, new Settings2[] { t });
    }

    /**
     * Returns null when no task id equals uuid; a null uuid matches nothing.
     */
    public Settings2 findTask(String uuid) {
        for(Settings2 t : new ArrayList<>(tasks))
            if(t.getTaskId().equals(uuid))
                return t;

        return null;
    }

    public void removeTask(Settings2 t) {
        if(tasks.remove(t)) {
            if(listener != null)
                listener.onFinished(TaskSource.TASK, new Settings2[] { t });
        }
    }

    /**
     * Items already stored, compared with equals, are dropped. For example, adding A and B while A
     * is present stores and reports only B. Two equal items in one call are both added, because
     * each is checked only against the stored list.
     */
    public void addClipboardItems(ItemWrapper... items) {
        if(items == null || items.length == 0) return;

        List<ItemWrapper> list = new ArrayList<>();
        for(ItemWrapper item : items)
            if(!clipboardItems.contains(item))
                list.add(item);

        if(!list.isEmpty()) {
            clipboardItems.addAll(list);
            if (listener != null) listener.onStarted(TaskSource.CLIPBOARD,
                    list.toArray(new ItemWrapper[list.size()]));
        }
    }

    public void removeClipboardItems(ItemWrapper... items) {
        if(items == null || items.length == 0) return;

        List<ItemWrapper> list = new ArrayList<>();
        for(ItemWrapper item : items)
            if(clipboardItems.contains(item))
                list.add(item);

        if(!list.isEmpty())
            if (clipboardItems.removeAll(list))
                if (listener != null) listener.onFinished(TaskSource.CLIPBOARD,
                        list.toArray(new ItemWrapper[list.size()]));
    }

    /**
     * Builds a probe wrapper for each name, and removal relies on ItemWrapper equality matching
     * those probes against stored items. The listener receives the probes, not the stored
     * wrappers.
     */
    public void removeClipboardItemsByName(String... names) {
        if(names == null || names.length == 0) return;

        List<ItemWrapper> wrappers = new ArrayList<>();

        for(String name : names) {
            ItemWrapper i = new ItemWrapper(new LookupItem(name), null);
            if(clipboardItems.contains(i))
                wrappers.add(i);
        }

        if(!wrappers.isEmpty())
            if (clipboardItems.removeAll(wrappers))
                if (listener != null) listener.onFinished(TaskSource.CLIPBOARD,
                        wrappers.toArray(new ItemWrapper[wrappers.size()]));
    }

    /**
     * Reports a null items array to onFinished, and reports nothing when the clipboard was already
     * empty.
     */
    public void clearClipboardItems() {
        if(hasClipboardItems()) {
            clipboardItems.clear();
            if (listener != null) listener.onFinished(TaskSource.CLIPBOARD, null);
        }
    }
}
