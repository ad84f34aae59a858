/*
 * Lays out a header directly above one content view and shifts both down as the user drags,
 * keeping the offset and header height in a PtrIndicator. Touches are taken in dispatchTouchEvent.
 * A drag counts only when the offset is already above 0 or the PtrHandler says the content is at
 * its top. Status runs from INIT to PREPARE, then either back to INIT or on through LOADING and
 * COMPLETE to INIT. Every status change and move is pushed to each registered PtrUIHandler.
 */
package com.eltaria.vapor.widget.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.eltaria.vapor.widget.ptr.indicator.PtrIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Pull-to-refresh container: a header placed above one content view, revealed by dragging down.
 */
public class PtrFrameLayout extends ViewGroup {
    public static final byte PTR_STATUS_INIT = 1;
    public static final byte PTR_STATUS_PREPARE = 2;
    public static final byte PTR_STATUS_LOADING = 3;
    public static final byte PTR_STATUS_COMPLETE = 4;
    /**
     * Drag distance is halved before the header moves: a 30 px finger move shifts it 15 px.
     */
    private static final float RESISTANCE = 0.5f;

    private final PtrIndicator mIndicator = new PtrIndicator();
    private final List<PtrUIHandler> mUIHandlers = new ArrayList<>();
    private PtrHandler mPtrHandler;
    private View mHeaderView;
    private View mContent;
    private byte mStatus = PTR_STATUS_INIT;
    /**
     * The Y from which the next move's delta is measured. It stays unchanged while the scaled
     * delta rounds to 0, so small moves add up.
     */
    private float mLastY;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Adds the header view, which a subclass supplies. */
    protected void setHeaderView(View header) {
        mHeaderView = header;
        addView(header);
    }

    public void setPtrHandler(PtrHandler handler) {
        mPtrHandler = handler;
    }

    public void addPtrUIHandler(PtrUIHandler handler) {
        // Null and repeated handlers are ignored, so each handler hears of every change once.
        if (handler != null && !mUIHandlers.contains(handler)) {
            mUIHandlers.add(handler);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findContent();
    }

    /** The content is the child that is not the header. */
    private void findContent() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != mHeaderView) {
                mContent = getChildAt(i);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Content added in code gets no onFinishInflate pass, so it is looked up here.
        if (mContent == null) {
            findContent();
        }
        if (mHeaderView != null) {
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            // The header's measured height becomes the indicator's threshold for a release that
            // starts loading.
            mIndicator.setHeaderHeight(mHeaderView.getMeasuredHeight());
        }
        if (mContent != null) {
            measureChild(mContent, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        // The content's top sits at the pull offset and the header ends exactly there, so at
        // offset 0 the header lies fully above the content.
        int top = getPaddingTop() + mIndicator.getCurrentPosY();
        if (mHeaderView != null) {
            mHeaderView.layout(left, top - mHeaderView.getMeasuredHeight(),
                    left + mHeaderView.getMeasuredWidth(), top);
        }
        if (mContent != null) {
            mContent.layout(left, top, left + mContent.getMeasuredWidth(),
                    top + mContent.getMeasuredHeight());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (!isEnabled() || mContent == null || mHeaderView == null
                || mStatus == PTR_STATUS_LOADING || mStatus == PTR_STATUS_COMPLETE) {
            return super.dispatchTouchEvent(e);
        }
        int action = e.getActionMasked();
        int pos = mIndicator.getCurrentPosY();
        if (action == MotionEvent.ACTION_DOWN) {
            mLastY = e.getY();
            // DOWN still reaches the children, but returning true keeps later events coming here.
            super.dispatchTouchEvent(e);
            return true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            float dy = e.getY() - mLastY;
            // A move counts as a pull when the header already shows, or when it goes down and the
            // handler allows a refresh. Without a handler, no new pull can start.
            boolean pulling = pos > 0 || (dy > 0 && mPtrHandler != null
                    && mPtrHandler.checkCanDoRefresh(this, mContent, mHeaderView));
            if (!pulling) {
                mLastY = e.getY();
                return super.dispatchTouchEvent(e);
            }
            int delta = (int) (dy * RESISTANCE);
            if (delta != 0) {
                mLastY = e.getY();
                if (pos == 0) {
                    // The drag now belongs to the header: cancel the child's touch.
                    MotionEvent cancel = MotionEvent.obtain(e);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.dispatchTouchEvent(cancel);
                    cancel.recycle();
                }
                // Negative offsets are clamped, so dragging up past the start stops at 0. From 10
                // with a delta of -15, the offset becomes 0.
                moveTo(Math.max(0, pos + delta), true);
            }
            return true;
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && pos > 0) {
            onRelease();
            return true;
        }
        return super.dispatchTouchEvent(e);
    }

    /** Ends the current refresh and hides the header. */
    public void refreshComplete() {
        // With no pull in progress this does nothing. Otherwise handlers see COMPLETE, the header
        // snaps back, and then they see INIT.
        if (mStatus != PTR_STATUS_INIT) {
            setStatus(PTR_STATUS_COMPLETE);
            moveTo(0, false);
            setStatus(PTR_STATUS_INIT);
        }
    }

    private void onRelease() {
        // Loading starts only if the offset reached the header height. The header then snaps to
        // exactly that height and stays open until refreshComplete.
        if (mIndicator.isOverHeader() && mStatus == PTR_STATUS_PREPARE) {
            setStatus(PTR_STATUS_LOADING);
            moveTo(mIndicator.getHeaderHeight(), false);
            if (mPtrHandler != null) {
                mPtrHandler.onRefreshBegin(this);
            }
        } else {
            moveTo(0, false);
        }
    }

    /** Moves header and content to the given offset, notifying UI handlers. */
    private void moveTo(int pos, boolean underTouch) {
        int old = mIndicator.getCurrentPosY();
        if (pos == old) {
            return;
        }
        // Leaving offset 0 from INIT enters PREPARE before handlers hear of the move, so the
        // status they receive is already PREPARE.
        if (old == 0 && mStatus == PTR_STATUS_INIT) {
            setStatus(PTR_STATUS_PREPARE);
        }
        mIndicator.setCurrentPos(pos);
        // Both views are shifted by the difference instead of laid out again. onLayout places them
        // at the same offset if a layout pass follows.
        mHeaderView.offsetTopAndBottom(pos - old);
        mContent.offsetTopAndBottom(pos - old);
        invalidate();
        for (PtrUIHandler h : mUIHandlers) {
            h.onUIPositionChange(this, underTouch, mStatus, mIndicator);
        }
        // Returning to 0 without a refresh drops back to INIT, which resets the handlers.
        if (pos == 0 && mStatus == PTR_STATUS_PREPARE) {
            setStatus(PTR_STATUS_INIT);
        }
    }

    /** Sets the status and tells the UI handlers. */
    private void setStatus(byte status) {
        mStatus = status;
        for (PtrUIHandler h : mUIHandlers) {
            if (status == PTR_STATUS_INIT) {
                h.onUIReset(this);
            } else if (status == PTR_STATUS_PREPARE) {
                h.onUIRefreshPrepare(this);
            } else if (status == PTR_STATUS_LOADING) {
                h.onUIRefreshBegin(this);
            } else {
                h.onUIRefreshComplete(this);
            }
        }
    }
}
