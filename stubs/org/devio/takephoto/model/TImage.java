// Stand-in for org.devio.takephoto (TakePhoto), which no registry serves: one picked picture.
package org.devio.takephoto.model;

/**
 * originalPath is the app's copy of the picture as taken or picked; compressPath is the cropped
 * and compressed file (the same as originalPath when nothing had to change).
 */
public class TImage {
    private final String originalPath;
    private final String compressPath;

    public TImage(String originalPath, String compressPath) {
        this.originalPath = originalPath;
        this.compressPath = compressPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public String getCompressPath() {
        return compressPath;
    }

    @Override
    public String toString() {
        return "TImage{originalPath=" + originalPath + ", compressPath=" + compressPath + "}";
    }
}
