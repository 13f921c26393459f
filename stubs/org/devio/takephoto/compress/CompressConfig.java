// Stand-in for org.devio.takephoto (TakePhoto), which no registry serves: compression settings.
package org.devio.takephoto.compress;

import java.io.Serializable;

import org.devio.takephoto.model.LubanOptions;

/**
 * Either a single pixel limit (the longer side is scaled down to at most maxPixel) or, through
 * ofLuban, separate width and height limits; in both cases JPEG quality is lowered until the
 * file is at most maxSize bytes. A limit of 0 means none.
 */
public class CompressConfig implements Serializable {
    private int maxPixel = 1200;
    private int maxSize = 100 * 1024;
    private boolean reserveRaw = true;
    private LubanOptions lubanOptions;

    private CompressConfig() {
    }

    public static CompressConfig ofLuban(LubanOptions options) {
        CompressConfig config = new CompressConfig();
        config.lubanOptions = options;
        return config;
    }

    /**
     * False deletes the original file once a compressed one has been written; the result's
     * originalPath then names the compressed file.
     */
    public void enableReserveRaw(boolean reserveRaw) {
        this.reserveRaw = reserveRaw;
    }

    public boolean isEnableReserveRaw() {
        return reserveRaw;
    }

    public int getMaxPixel() {
        return maxPixel;
    }

    public int getMaxSize() {
        return maxSize;
    }

    /** The Luban limits, or null for the single pixel limit. */
    public LubanOptions getLubanOptions() {
        return lubanOptions;
    }

    public static class Builder {
        private final CompressConfig config = new CompressConfig();

        public Builder setMaxSize(int maxSize) {
            config.maxSize = maxSize;
            return this;
        }

        public Builder setMaxPixel(int maxPixel) {
            config.maxPixel = maxPixel;
            return this;
        }

        public Builder enableReserveRaw(boolean reserveRaw) {
            config.reserveRaw = reserveRaw;
            return this;
        }

        public CompressConfig create() {
            return config;
        }
    }
}
