/*
 * Byte units, each with a label and a factor 1024 times the previous one, so MB is 1048576 and TB
 * is 1099511627776.
 */
package com.torvazo.common.task;

public enum ByteUnit {
    BYTES("bytes", 1),
    KB("KB", BYTES.factor * 1024),
    MB("MB", KB.factor * 1024),
    GB("GB", MB.factor * 1024),
    TB("TB", GB.factor * 1024);

    public String label;
    public long factor;

    ByteUnit(String label, long factor) {
        this.label = label;
        this.factor = factor;
    }
}
