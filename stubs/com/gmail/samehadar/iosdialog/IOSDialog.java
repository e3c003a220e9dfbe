// Stand-in for com.gmail.samehadar.iosdialog.IOSDialog (the "iOS-style loading dialog" library),
// which no registry serves. Written from this app's callers: a Dialog showing a spinner
// (ProgressBar) on a dark rounded box, built through IOSDialog.Builder. The app shows no message
// text, so the message gravity is kept but has nothing to place.
package com.gmail.samehadar.iosdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class IOSDialog extends Dialog {

    private final boolean spinnerClockwise;

    IOSDialog(Context context, boolean cancelable, boolean spinnerClockwise) {
        super(context);
        this.spinnerClockwise = spinnerClockwise;
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        float dp = getContext().getResources().getDisplayMetrics().density;

        FrameLayout box = new FrameLayout(getContext());
        int pad = (int) (16 * dp);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xCC000000);
        background.setCornerRadius(10 * dp);
        ViewCompat.setBackground(box, background);

        ProgressBar spinner = new ProgressBar(getContext());
        spinner.setIndeterminate(true);
        if (!spinnerClockwise) {
            spinner.setScaleX(-1f); // mirrors the animation so it turns anticlockwise
        }
        int size = (int) (48 * dp);
        box.addView(spinner, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));

        setContentView(box);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static class Builder {
        private final Context context;
        private boolean cancelable = true;
        private boolean spinnerClockwise = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setSpinnerClockwise(boolean clockwise) {
            this.spinnerClockwise = clockwise;
            return this;
        }

        public Builder setMessageContentGravity(int gravity) {
            return this;
        }

        public IOSDialog build() {
            return new IOSDialog(context, cancelable, spinnerClockwise);
        }
    }
}
