package com.eltaria.vapor.widget.ptr;

import android.view.View;

/**
 * Allows a refresh whenever the content is scrolled to its top; callers implement onRefreshBegin.
 */
public abstract class PtrDefaultHandler implements PtrHandler {

    /** True when the content cannot scroll further up. */
    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return !content.canScrollVertically(-1);
    }
}
