package com.ralvidex.nbr.controller.state;

/**
 * A file that a run keeps under a key: its label and where it is.
 */
public class FileToken {

    private final String key;
    private String label;
    private String file;

    public FileToken(final String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public FileToken setLabel(final String label) {
        this.label = label;
        return this;
    }

    public FileToken setFile(final String file) {
        this.file = file;
        return this;
    }
}
