/*
 * Builds a dialog from a fixed layout. The Builder collects a title, an optional content view and
 * up to two button texts with listeners, and create inflates the layout and fills it in. A button
 * is made visible and wired only when its listener is set, so an unset button keeps whatever
 * visibility the layout gives it.
 */
package com.eltaria.vapor.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.eltaria.vapor.R;

/**
 * Dialog with a title, a content view and optional OK and cancel buttons. A button only calls its
 * listener with the dialog; the listener decides whether to dismiss.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        /**
         * title, positiveText and negativeText hold string resource ids, not literal text.
         */
        private int title;
        private View contentView;
        private int positiveText, negativeText;
        private DialogInterface.OnClickListener positiveListener, negativeListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(int title) {
            this.title = title;
            return this;
        }

        public Builder setContentView(View v) {
            this.contentView = v;
            return this;
        }

        public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            // The title bar is dropped before setContentView because window features must be
            // requested before content is set. The layout supplies its own title view.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.view_custom_dialog);
            ((TextView) dialog.findViewById(R.id.dialogTitle)).setText(title);
            // The content view is added to the layout's frame at full width and its own height.
            // Without one, the frame stays as the layout left it.
            if (contentView != null) {
                ((FrameLayout) dialog.findViewById(R.id.dialogContent)).addView(contentView,
                        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            setButton(dialog, R.id.dialogOk, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, R.id.dialogCancel, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        private static void setButton(final CustomDialog dialog, int id, int text,
                                      final DialogInterface.OnClickListener listener, final int which) {
            // A null listener leaves the button untouched, and its text id is never read.
            if (listener == null) {
                return;
            }
            Button button = (Button) dialog.findViewById(id);
            button.setText(text);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // which is BUTTON_POSITIVE or BUTTON_NEGATIVE, so one listener can serve both
                    // buttons and tell them apart.
                    listener.onClick(dialog, which);
                }
            });
        }
    }
}
