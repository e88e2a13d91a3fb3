/*
 * Carries a value of any type together with where it goes: origin and target file references, and
 * whether it is a directory. The full constructor points origin and target at the same reference,
 * so setTarget can later move target alone while origin keeps the starting point.
 */
package com.torvazo.common.beans;

import com.torvazo.common.FileRef;

public class Destination<T> {
    private T value;
    private FileRef origin;
    private FileRef target;
    private boolean directory;

    public Destination() {
    }

    public Destination(T value, FileRef target, boolean directory) {
        this.value = value;
        this.origin = this.target = target;
        this.directory = directory;
    }

    public T getValue() {
        return value;
    }

    public FileRef getOrigin() {
        return origin;
    }

    public void setOrigin(FileRef origin) {
        this.origin = origin;
    }

    public FileRef getTarget() {
        return target;
    }

    public void setTarget(FileRef target) {
        this.target = target;
    }

    public boolean isDirectory() {
        return directory;
    }

    /**
     * Prints value, target and directory only; origin is left out, so two instances that differ
     * only in origin print the same text.
     */
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();

        buf.append("{");
        buf.append("obj=").append(value).append(", ");
        buf.append("target=").append(target).append(", ");
        buf.append("directory=").append(directory);
        buf.append("}");

        return buf.toString();
    }
}
