// Stand-in for GSYVideoPlayer's GSYVideoType: nothing is rendered here, so the show and render
// types are accepted and ignored.
package com.shuyu.gsyvideoplayer.utils;

public class GSYVideoType {

    public static void setShowType(int type) {
    }

    public static void setRenderType(int type) {
    }
}
