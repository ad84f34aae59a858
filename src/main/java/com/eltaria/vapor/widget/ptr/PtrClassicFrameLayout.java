/*
 * Adds to the pull-to-refresh frame a centered text header that is both its header view and one of
 * its UI handlers, so each status and position change rewrites the text. The completion time of
 * each refresh is stored in a private preferences file under a key the caller picks through
 * setLastUpdateTimeRelateObject. Until a key is set, no time is stored or shown.
 */
package com.eltaria.vapor.widget.ptr;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltaria.vapor.R;
import com.eltaria.vapor.widget.ptr.indicator.PtrIndicator;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * PtrFrameLayout with a text header showing the pull state and the last update time.
 */
public class PtrClassicFrameLayout extends PtrFrameLayout {
    private static final String PREFS_NAME = "ptr_last_update";
    private final Header mHeader;
    private String mLastUpdateKey;

    public PtrClassicFrameLayout(Context context) {
        this(context, null);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrClassicFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The header is added and registered in the constructor, before any inflated children, so
        // the parent's findContent later takes another child as the content.
        mHeader = new Header(context);
        setHeaderView(mHeader);
        addPtrUIHandler(mHeader);
    }

    /** Keys the stored last update time by the object's class name. */
    public void setLastUpdateTimeRelateObject(Object object) {
        // Two objects of the same class share one stored time, and null turns storing and showing
        // off. The text is redrawn at once, so a stored time appears without waiting for a state
        // change.
        mLastUpdateKey = object == null ? null : object.getClass().getName();
        mHeader.show(mHeader.mTextRes);
    }

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Text header that follows the refresh state. */
    private class Header extends TextView implements PtrUIHandler {
        private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        private int mTextRes;

        Header(Context context) {
            super(context);
            // Ten density-independent pixels converted to pixels: on a density 2 screen the
            // padding is 20 px.
            int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
            setPadding(pad, pad, pad, pad);
            setGravity(Gravity.CENTER);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            show(R.string.ptr_pull_down);
        }

        void show(int res) {
            mTextRes = res;
            String text = getContext().getString(res);
            // A stored time of 0 means none, so only the state text shows. Otherwise the formatted
            // time goes on a second line.
            long time = mLastUpdateKey == null ? 0 : prefs().getLong(mLastUpdateKey, 0);
            if (time > 0) {
                text += "\n" + getContext().getString(R.string.ptr_last_update, mFormat.format(new Date(time)));
            }
            setText(text);
        }

        @Override
        public void onUIReset(PtrFrameLayout frame) {
            show(R.string.ptr_pull_down);
        }

        @Override
        public void onUIRefreshPrepare(PtrFrameLayout frame) {
            show(R.string.ptr_pull_down);
        }

        @Override
        public void onUIRefreshBegin(PtrFrameLayout frame) {
            show(R.string.ptr_refreshing);
        }

        @Override
        public void onUIRefreshComplete(PtrFrameLayout frame) {
            if (mLastUpdateKey != null) {
                // The time is written before show runs, so the completion text already carries
                // this refresh's time.
                prefs().edit().putLong(mLastUpdateKey, System.currentTimeMillis()).apply();
            }
            show(R.string.ptr_complete);
        }

        @Override
        public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch,
                                       byte status, PtrIndicator ptrIndicator) {
            // The text switches between pull and release only during an active drag in the prepare
            // state. show runs only when the choice changes, which avoids a preferences read on
            // every move.
            if (isUnderTouch && status == PtrFrameLayout.PTR_STATUS_PREPARE) {
                int res = ptrIndicator.isOverHeader() ? R.string.ptr_release : R.string.ptr_pull_down;
                if (res != mTextRes) {
                    show(res);
                }
            }
        }
    }
}
