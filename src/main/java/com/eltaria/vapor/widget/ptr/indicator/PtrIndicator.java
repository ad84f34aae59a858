package com.eltaria.vapor.widget.ptr.indicator;

/**
 * State of a pull: current offset and header height.
 */
public class PtrIndicator {
    private int mCurrentPos;
    private int mHeaderHeight;

    public int getCurrentPosY() {
        return mCurrentPos;
    }

    public void setCurrentPos(int pos) {
        mCurrentPos = pos;
    }

    public int getHeaderHeight() {
        return mHeaderHeight;
    }

    public void setHeaderHeight(int height) {
        mHeaderHeight = height;
    }

    /** True when the offset has reached the header height. */
    public boolean isOverHeader() {
        return mHeaderHeight > 0 && mCurrentPos >= mHeaderHeight;
    }
}
