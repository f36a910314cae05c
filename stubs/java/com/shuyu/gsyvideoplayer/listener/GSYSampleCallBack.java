// Stand-in for GSYVideoPlayer's GSYSampleCallBack: a VideoAllCallBack that does nothing.
package com.shuyu.gsyvideoplayer.listener;

public class GSYSampleCallBack implements VideoAllCallBack {

    @Override
    public void onAutoComplete(String url, Object... objects) {
    }
}
