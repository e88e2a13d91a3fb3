/*
 * Storage provider kinds with codes 1 to 4, numbered separately from ExplorerType and StorageType.
 */
package com.torvazo.fileselector.model;

public enum ProviderKind {

    LOCAL_ACCESS(1),
    ONE_DRIVE(2),
    GOOGLE_DRIVE(3),
    DROP_BOX(4);

    public final int code;

    ProviderKind(int code) {
        this.code = code;
    }
}
