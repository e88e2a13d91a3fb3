/*
 * Plain holder for an item's id, name, path, count and label. id, name and path are fixed once
 * built, while label and count can be changed. The no-arg constructor leaves the numbers at 0 and
 * the strings null.
 */
package com.torvazo.fileselector.beans;

public class ItemInfo {
    private int id;
    private String name;
    private String path;
    private int count;
    private String label;

    public ItemInfo() {

    }

    public ItemInfo(int id, String name, String path, int count, String label) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.count = count;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
