package com.torvazo.fileselector.beans;

import com.torvazo.fileselector.model.ProviderKind;

/**
 * One row of the quick_access table: a user shortcut of a provider kind to a path, with its name
 * and optional extra data.
 */
public class Access {
    private final ProviderKind kind;
    private final String path;
    private final String name;
    private final String data;

    public Access(ProviderKind kind, String path, String name, String data) {
        this.kind = kind;
        this.path = path;
        this.name = name;
        this.data = data;
    }

    public ProviderKind getKind() {
        return kind;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }
}
