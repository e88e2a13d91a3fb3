/*
 * Read-only FileItem list laid over a list of ItemWrapper. It ignores ArrayList's own storage and
 * answers size, get, iteration and toArray from the wrappers, unwrapping each item. contains,
 * indexOf and lastIndexOf build a LookupItem from the argument's path and search the wrappers, so
 * a match relies on the equals that LookupItem inherits from FileItem. Mutators do nothing and
 * return false, null or nothing, so changes must go through the wrapper list, which is read live
 * on every call.
 */
package com.torvazo.fileselector.beans;

import android.support.annotation.NonNull;

import com.torvazo.common.beans.FileItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Spliterator;
import java.util.function.Consumer;

public class ItemList extends ArrayList<FileItem> {

    private final List<ItemWrapper> wrappers;

    /**
     * A reference is kept, not a copy, so later changes to the wrappers list show through this
     * view.
     */
    public ItemList(List<ItemWrapper> wrappers) {
        this.wrappers = wrappers;
    }

    @Override
    public int size() {
        return wrappers.size();
    }

    @Override
    public boolean isEmpty() {
        return wrappers.isEmpty();
    }

    @Override
    public boolean contains(Object object) {
        if (!(object instanceof FileItem)) {
            return false;
        }
        // The probe wrapper has a null category, which is harmless because ItemWrapper.equals
        // compares only items.
        FileItem lookupItem = new LookupItem(((FileItem) object).getPath());
        final ItemWrapper wrapper = new ItemWrapper(lookupItem, null);
        return wrappers.contains(wrapper);

    }

    @NonNull
    @Override
    public Iterator<FileItem> iterator() {
        // The iterator indexes the wrappers live and does no concurrent-modification check. remove
        // is left to the Iterator default.
        return new Iterator<FileItem>() {

            private int index = 0;

            @Override
            public boolean hasNext() {
                return wrappers.size() > index;
            }

            @Override
            public FileItem next() {
                return wrappers.get(index++)
                        .getItem();
            }
        };
    }

    @NonNull
    @Override
    public Object[] toArray() {
        List<FileItem> items = new ArrayList<>();
        for (ItemWrapper wrapper : wrappers) {
            items.add(wrapper.getItem());
        }
        return items.toArray();
    }

    @NonNull
    @Override
    public <T> T[] toArray(@NonNull T[] array) {
        List<FileItem> items = new ArrayList<>();
        for (ItemWrapper wrapper : wrappers) {
            items.add(wrapper.getItem());
        }
        return items.toArray(array);
    }

    /**
     * Adding is refused silently with false rather than an exception.
     */
    @Override
    public boolean add(FileItem object) {
        return false;
    }

    @Override
    public boolean remove(Object object) {
        return false;
    }

    @Override
    public boolean containsAll(@NonNull Collection<?> a_collection) {
        for (Object o : a_collection) {
            if (!contains(o)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends FileItem> a_collection) {
        return false;
    }

    @Override
    public boolean addAll(int index, @NonNull Collection<? extends FileItem> a_collection) {
        return false;
    }

    @Override
    public boolean removeAll(@NonNull Collection<?> a_collection) {
        return false;
    }

    @Override
    public boolean retainAll(@NonNull Collection<?> a_collection) {
        return false;
    }

    /**
     * clear is a no-op, and the wrapped list is left as it is.
     */
    @Override
    public void clear() {

    }

    @Override
    public FileItem get(int index) {
        ItemWrapper wrapper = wrappers.get(index);
        // A null wrapper entry yields a null item.
        return wrapper != null ? wrapper.getItem() : null;
    }

    @Override
    public FileItem set(int index, FileItem a_element) {
        return null;
    }

    @Override
    public void add(int index, FileItem a_element) {

    }

    @Override
    public FileItem remove(int index) {
        return null;
    }

    @Override
    public int indexOf(Object object) {
        if (!(object instanceof FileItem)) {
            return -1;
        }
        FileItem lookupDocument = new LookupItem(((FileItem) object).getPath());
        final ItemWrapper wrapper = new ItemWrapper(lookupDocument, null);
        return wrappers.indexOf(wrapper);
    }

    @Override
    public int lastIndexOf(Object object) {
        if (!(object instanceof FileItem)) {
            return -1;
        }
        FileItem lookupDocument = new LookupItem(((FileItem) object).getPath());
        final ItemWrapper wrapper = new ItemWrapper(lookupDocument, null);
        return wrappers.lastIndexOf(wrapper);
    }

    /**
     * forEach, spliterator, both listIterators and subList work on a fresh snapshot from items().
     * Changes made through them never reach the wrappers, and later wrapper changes never show in
     * them.
     */
    @Override
    public void forEach(Consumer<? super FileItem> action) {
        items().forEach(action);
    }

    @NonNull
    @Override
    public Spliterator<FileItem> spliterator() {
        return items().spliterator();
    }

    @NonNull
    @Override
    public ListIterator<FileItem> listIterator() {
        return items().listIterator();
    }

    @NonNull
    @Override
    public ListIterator<FileItem> listIterator(int index) {
        return items().listIterator(index);
    }

    @NonNull
    @Override
    public List<FileItem> subList(int fromIndex, int toIndex) {
        return items().subList(fromIndex, toIndex);
    }

    @Override
    public boolean equals(Object object) {
        // Equality and hash are those of the unwrapped item list, so another List holding equal
        // items in the same order compares equal.
        return object == this || items().equals(object);
    }

    @Override
    public int hashCode() {
        return items().hashCode();
    }

    /**
     * Builds a new list on each call, so every method that uses it costs a full pass over the
     * wrappers.
     */
    private List<FileItem> items() {
        List<FileItem> items = new ArrayList<>();
        for (ItemWrapper wrapper : wrappers) {
            items.add(wrapper.getItem());
        }
        return items;
    }

}
