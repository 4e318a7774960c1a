/*
 * Holds a fixed record of one picked image. A Builder collects each value through chained
 * with-calls, and build() copies them all into a new GalleryImage at once, so the object's fields
 * never change afterwards.
 */
package io.intercom.input.gallery;

/**
 * An image picked for sending: where it is on disk, its preview, its metadata and whether
 * annotations were drawn onto it. Built with {@link Builder}.
 */
public class GalleryImage {
    private final String attribution;
    private final int imageWidth;
    private final int imageHeight;
    /**
     * Held as a long, so values above Integer.MAX_VALUE fit.
     */
    private final long fileSize;
    private final String mimeType;
    private final String path;
    private final String fileName;
    private final String previewPath;
    private final boolean isAnnotated;

    /**
     * Copies each builder field once. Later calls on the same Builder do not reach an image
     * already built, and one Builder can build several images with the same values.
     */
    private GalleryImage(Builder builder) {
        this.attribution = builder.attribution;
        this.imageWidth = builder.imageWidth;
        this.imageHeight = builder.imageHeight;
        this.fileSize = builder.fileSize;
        this.mimeType = builder.mimeType;
        this.path = builder.path;
        this.fileName = builder.fileName;
        this.previewPath = builder.previewPath;
        this.isAnnotated = builder.isAnnotated;
    }

    public String getAttribution() {
        return attribution;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPreviewPath() {
        return previewPath;
    }

    /**
     * True only when the builder was given true through withIsAnnotated; false otherwise.
     */
    public boolean isAnnotated() {
        return isAnnotated;
    }

    /**
     * Any with-call can be skipped or repeated. A skipped value stays at the Java default (null, 0
     * or false), and a repeated one keeps the last value passed: withImageWidth(300) then
     * withImageWidth(600) builds a width of 600.
     */
    public static class Builder {
        private String attribution;
        private int imageWidth;
        private int imageHeight;
        private long fileSize;
        private String mimeType;
        private String path;
        private String fileName;
        private String previewPath;
        private boolean isAnnotated;

        public Builder() {
        }

        public Builder withAttribution(String attribution) {
            this.attribution = attribution;
            return this;
        }

        public Builder withImageWidth(int imageWidth) {
            this.imageWidth = imageWidth;
            return this;
        }

        public Builder withImageHeight(int imageHeight) {
            this.imageHeight = imageHeight;
            return this;
        }

        public Builder withFileSize(long fileSize) {
            this.fileSize = fileSize;
            return this;
        }

        public Builder withMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder withPath(String path) {
            this.path = path;
            return this;
        }

        public Builder withFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder withPreviewPath(String previewPath) {
            this.previewPath = previewPath;
            return this;
        }

        public Builder withIsAnnotated(boolean isAnnotated) {
            this.isAnnotated = isAnnotated;
            return this;
        }

        /**
         * No value is checked here, so build() with no with-calls gives an image whose strings are
         * null and whose sizes are 0.
         */
        public GalleryImage build() {
            return new GalleryImage(this);
        }
    }
}
