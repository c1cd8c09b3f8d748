package com.privonor.android.payments.ui.utils;

/**
 * Stand-in for the payments SDK's TrustedWebActivityImageRef: the splash image of a trusted web
 * activity, given by a drawable id, a file path, or the default.
 */
public final class TrustedWebActivityImageRef {
    private final Integer drawableId;
    private final String filepath;

    private TrustedWebActivityImageRef(Integer drawableId, String filepath) {
        this.drawableId = drawableId;
        this.filepath = filepath;
    }

    public static TrustedWebActivityImageRef forDrawableId(int drawableId) {
        return new TrustedWebActivityImageRef(drawableId, null);
    }

    public static TrustedWebActivityImageRef forFilepath(String filepath) {
        return new TrustedWebActivityImageRef(null, filepath);
    }

    public static TrustedWebActivityImageRef getDefault() {
        return new TrustedWebActivityImageRef(null, null);
    }

    @Override public String toString() {
        return drawableId != null ? "drawable:" + drawableId : filepath != null ? "file:" + filepath : "default";
    }
}
