// Stand-in for GSYVideoPlayer 7.x's StandardGSYVideoPlayer: shows the controls of getLayoutId()
// and the thumb and keeps the play state, but decodes nothing.
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.shuyu.gsyvideoplayer.listener.VideoAllCallBack;

/**
 * The layout's views with the ids "start" (play/pause, selected while playing) and "thumb" (a
 * RelativeLayout holding the thumb view) are used when present.
 */
public class StandardGSYVideoPlayer extends FrameLayout {

    protected boolean mChangePosition;
    protected boolean mChangeVolume;
    protected boolean mBrightness;
    protected RelativeLayout mThumbImageViewLayout;

    private final View startButton;
    private final GestureDetector gestures;
    private View thumbImageView;
    private VideoAllCallBack callBack;
    private String url;
    private String title;
    private boolean looping;
    private boolean playing;

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getLayoutId() != 0) inflate(context, getLayoutId(), this);
        View thumb = findViewById(id("thumb"));
        if (thumb instanceof RelativeLayout) {
            mThumbImageViewLayout = (RelativeLayout) thumb;
        } else {
            mThumbImageViewLayout = new RelativeLayout(context);
            addView(mThumbImageViewLayout, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        View start = findViewById(id("start"));
        if (start == null) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(android.R.drawable.ic_media_play);
            addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
            start = icon;
        }
        startButton = start;
        startButton.setOnClickListener(v -> clickStartIcon());
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onClickUiToggle();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                touchDoubleUp();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                touchSurfaceMoveFullLogic(Math.abs(e2.getX() - e1.getX()), Math.abs(e2.getY() - e1.getY()));
                return true;
            }
        });
    }

    /**
     * GSYVideoPlayer's StandardGSYVideoPlayer returns its own standard layout here. This stub
     * returns 0, so nothing is inflated. A subclass that does not override this gets only a bare
     * thumb layout and a plain centred play icon.
     */
    public int getLayoutId() {
        return 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    /** Double tap: play or pause. */
    protected void touchDoubleUp() {
        clickStartIcon();
    }

    /** A drag decides what it would change: the position when mostly sideways. */
    protected void touchSurfaceMoveFullLogic(float absDeltaX, float absDeltaY) {
        // GSYVideoPlayer chooses brightness for a vertical drag that starts on the left half of
        // the screen, and volume for one on the right half. Here brightness is never chosen, and
        // every drag that is not mostly sideways means volume.
        mChangePosition = absDeltaX > absDeltaY;
        mChangeVolume = !mChangePosition;
        mBrightness = false;
    }

    /** Single tap: show or hide the start button. */
    protected void onClickUiToggle() {
        startButton.setVisibility(startButton.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
    }

    protected void clickStartIcon() {
        if (playing) {
            playing = false;
            startButton.setSelected(false);
        } else {
            startPlayLogic();
        }
    }

    public void startPlayLogic() {
        if (url == null) return;
        playing = true;
        startButton.setSelected(true);
    }

    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        this.title = title;
        playing = false;
        startButton.setSelected(false);
        return true;
    }

    /** Stops this player only; the other players keep their state. */
    public void release() {
        playing = false;
        startButton.setSelected(false);
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public View getThumbImageView() {
        return thumbImageView;
    }

    public void setThumbImageView(View view) {
        thumbImageView = view;
        mThumbImageViewLayout.removeAllViews();
        mThumbImageViewLayout.addView(view, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setThumbPlay(boolean thumbPlay) {
        if (thumbPlay) mThumbImageViewLayout.setOnClickListener(v -> clickStartIcon());
    }

    public void setVideoAllCallBack(VideoAllCallBack callBack) {
        // The callback is only stored. Nothing ever plays to its end here, so onAutoComplete and
        // the other events that GSYVideoPlayer sends to this callback never arrive.
        this.callBack = callBack;
    }

    private int id(String name) {
        return getResources().getIdentifier(name, "id", getContext().getPackageName());
    }
}
