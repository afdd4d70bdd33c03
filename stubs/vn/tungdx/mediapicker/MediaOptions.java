/*
 * Stand-in for the MediaPicker library (vn.tungdx.mediapicker); the real one is not available
 * here. The options say whether videos are picked and whether several may be.
 */
package vn.tungdx.mediapicker;

public class MediaOptions {

    private final boolean mSelectVideo;
    private final boolean mCanSelectMultiVideo;

    private MediaOptions(Builder builder) {
        mSelectVideo = builder.mSelectVideo;
        mCanSelectMultiVideo = builder.mCanSelectMultiVideo;
    }

    public boolean canSelectVideo() {
        return mSelectVideo;
    }

    public boolean canSelectMultiVideo() {
        return mCanSelectMultiVideo;
    }

    public static class Builder {
        private boolean mSelectVideo;
        private boolean mCanSelectMultiVideo;

        public Builder selectVideo() {
            mSelectVideo = true;
            return this;
        }

        public Builder canSelectMultiVideo(boolean multi) {
            mCanSelectMultiVideo = multi;
            return this;
        }

        public MediaOptions build() {
            return new MediaOptions(this);
        }
    }
}
