// Stand-in for GSYVideoPlayer's GSYVideoManager: no video is ever decoded here, so there is
// nothing to pause, resume or release.
package com.shuyu.gsyvideoplayer;

public class GSYVideoManager {

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void releaseAllVideos() {
    }
}
