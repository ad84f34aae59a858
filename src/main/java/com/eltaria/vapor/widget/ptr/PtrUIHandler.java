package com.eltaria.vapor.widget.ptr;

import com.eltaria.vapor.widget.ptr.indicator.PtrIndicator;

/**
 * UI callbacks over one refresh cycle: reset, prepare, begin and complete, plus position changes
 * with touch state, status byte and indicator.
 */
public interface PtrUIHandler {

    /**
     * When the content view has reached top and refresh has been completed, view will be reset.
     */
    public void onUIReset(PtrFrameLayout frame);

    /**
     * prepare for loading
     */
    public void onUIRefreshPrepare(PtrFrameLayout frame);

    /**
     * perform refreshing UI
     */
    public void onUIRefreshBegin(PtrFrameLayout frame);

    /**
     * perform UI after refresh
     */
    public void onUIRefreshComplete(PtrFrameLayout frame);

    /**
     * The position of the ptr has changed.
     */
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch,
                                   byte status, PtrIndicator ptrIndicator);
}
