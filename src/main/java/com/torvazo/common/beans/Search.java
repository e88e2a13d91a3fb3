/*
 * Describes a file search and tests FileItems against it. The criteria are a name query, a
 * SearchScope of file kinds, and size and date bounds where -1 means unset; matches requires every
 * test to pass. The SizeRange and TimeRange choices are kept and parceled but matches reads only
 * the numeric bounds. Parceling carries the query, the three enums as int codes and the four
 * bounds; the item iterator and the custom range objects do not travel.
 */
package com.torvazo.common.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvazo.common.FileUtils;
import com.torvazo.common.StorageUtils;
import com.torvazo.common.task.ItemIterator;
import com.torvazo.common.task.SearchScope;
import com.torvazo.common.task.SizeRange;
import com.torvazo.common.task.TimeRange;

public class Search implements Parcelable {
    /**
     * Required by the Parcelable contract; each instance is rebuilt through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<Search> CREATOR = new Creator<Search>() {
        public Search createFromParcel(Parcel in) {
            return new Search(in);
        }

        public Search[] newArray(int size) {
            return new Search[size];
        }
    };

    protected String query;
    protected SearchScope scope = SearchScope.ANY;
    protected SizeRange sizeRange = SizeRange.ANY;
    protected TimeRange timeRange = TimeRange.ANY;

    /**
     * -1 means no bound. A lower bound of -1 also lets every size of 0 or more through, since
     * inSizeRange compares size >= minSize directly.
     */
    protected long minSize = -1;
    protected long maxSize = -1;

    /**
     * Same -1 convention, compared against FileItem.getLastModified.
     */
    protected long minDate = -1;
    protected long maxDate = -1;

    /**
     * Held for callers; nothing in this class reads it.
     */
    protected ItemIterator<FileItem> itemIterator;

    private CustomSizeRange customSizeRange = new CustomSizeRange();
    private CustomTimeRange customTimeRange = new CustomTimeRange();

    public Search() {
    }

    /**
     * Must read in exactly the order writeToParcel writes. Only these fields travel, so after
     * unparceling the item iterator is null and the custom ranges are fresh defaults.
     */
    protected Search(Parcel in) {
        query = in.readString();
        scope = SearchScope.fromCode(in.readInt());
        sizeRange = SizeRange.fromCode(in.readInt());
        timeRange = TimeRange.fromCode(in.readInt());
        minSize = in.readLong();
        maxSize = in.readLong();
        minDate = in.readLong();
        maxDate = in.readLong();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(query);
        // A null enum is written as code 0, so what comes back after reading depends on what
        // fromCode returns for 0.
        dest.writeInt(scope != null? scope.code : 0);
        dest.writeInt(sizeRange != null? sizeRange.code : 0);
        dest.writeInt(timeRange != null? timeRange.code : 0);
        dest.writeLong(minSize);
        dest.writeLong(maxSize);
        dest.writeLong(minDate);
        dest.writeLong(maxDate);
    }

    public int describeContents() {
        return 0;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public SearchScope getScope() {
        return scope;
    }

    public void setScope(SearchScope scope) {
        this.scope = scope;
    }

    public SizeRange getSizeRange() {
        return sizeRange;
    }

    public void setSizeRange(SizeRange sizeRange) {
        this.sizeRange = sizeRange;
    }

    public TimeRange getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(TimeRange timeRange) {
        this.timeRange = timeRange;
    }

    public long getMinSize() {
        return minSize;
    }

    public void setMinSize(long minSize) {
        this.minSize = minSize;
    }

    public long getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(long maxSize) {
        this.maxSize = maxSize;
    }

    public long getMinDate() {
        return minDate;
    }

    public void setMinDate(long minDate) {
        this.minDate = minDate;
    }

    public long getMaxDate() {
        return maxDate;
    }

    public void setMaxDate(long maxDate) {
        this.maxDate = maxDate;
    }

    public ItemIterator<FileItem> getItemIterator() {
        return itemIterator;
    }

    public void setItemIterator(ItemIterator<FileItem> itemIterator) {
        this.itemIterator = itemIterator;
    }

    public CustomSizeRange getCustomSizeRange() {
        return customSizeRange;
    }

    public void setCustomSizeRange(CustomSizeRange customSizeRange) {
        this.customSizeRange = customSizeRange;
    }

    public CustomTimeRange getCustomTimeRange() {
        return customTimeRange;
    }

    public void setCustomTimeRange(CustomTimeRange customTimeRange) {
        this.customTimeRange = customTimeRange;
    }

    /**
     * True only with no query, a scope that is null or ANY, and all four bounds at -1. sizeRange
     * and timeRange are not checked, so a Search with only a SizeRange chosen and the bounds still
     * -1 counts as empty.
     */
    public boolean isEmpty() {
        return (StorageUtils.isNullOrEmpty(query) && (scope == null || scope == SearchScope.ANY) &&
                minSize == -1 && maxSize == -1 && minDate == -1 && maxDate == -1);
    }

    /**
     * A null or empty query passes every name; otherwise StorageUtils.contains decides. For
     * example, scope IMAGE with maxSize 1024 rejects a 2048-byte image whatever its name.
     */
    public boolean matches(FileItem item) {
        return (StorageUtils.isNullOrEmpty(query) || StorageUtils.contains(item.getName(), query)) &&
                matchesScope(item.getExtension()) && inSizeRange(item.getSize()) && inDateRange(item.getLastModified());
    }

    protected boolean matchesScope(String extension) {
        boolean matched = true;

        // A null scope matches every extension, the same as ANY.
        if (scope != null) {
            switch (scope) {
                case ANY:
                    break;

                case IMAGE:
                    matched = FileUtils.isImageFile(extension);
                    break;

                case AUDIO:
                    matched = FileUtils.isAudioFile(extension);
                    break;

                case VIDEO:
                    matched = FileUtils.isVideoFile(extension);
                    break;

                case APP:
                    matched = "apk".equalsIgnoreCase(extension);
                    break;

                case DOC:
                    matched = FileUtils.isDocFile(extension);
                    break;

                // UNK matches only items whose extension is null or empty.
                case UNK:
                    matched = StorageUtils.isNullOrEmpty(extension);
                    break;

                // Any SearchScope constant not listed above throws instead of matching.
                default:
                    throw new IllegalArgumentException("Unk. scope: " + scope);
            }
        }

        return matched;
    }

    /**
     * Both bounds are inclusive. With minSize 100 and maxSize 200, a size of 150 passes and 250
     * fails; with both at -1 any size of 0 or more passes.
     */
    protected boolean inSizeRange(long size) {
        return (size >= minSize && (maxSize == -1 || size <= maxSize));
    }

    /**
     * Same inclusive logic for dates; a maxDate of -1 leaves the upper end open.
     */
    protected boolean inDateRange(long date) {
        return (date >= minDate && (maxDate == -1 || date <= maxDate));
    }

    /**
     * Shows only query and scope, such as "cat in scope IMAGE"; a null query prints as "null".
     */
    @Override
    public String toString() {
        return query + " in scope " + scope;
    }
}
