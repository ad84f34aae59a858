/*
 * Callback interface taking a PtrFrameLayout: one method decides whether refreshing may start, the
 * other begins it.
 */
package com.eltaria.vapor.widget.ptr;

import android.view.View;

public interface PtrHandler {

    public boolean checkCanDoRefresh(final PtrFrameLayout frame, final View content, final View header);

    /**
     * When refresh begin
     */
    public void onRefreshBegin(final PtrFrameLayout frame);

}
