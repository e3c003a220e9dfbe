// Stand-in for com.gmail.samehadar.iosdialog.IOSDialog (the "iOS-style loading dialog" library),
// which no registry serves. Written from this app's callers: a Dialog showing a spinner
// (ProgressBar), built through IOSDialog.Builder. The app sets no message text, so the
// message TextView (laid out with setMessageContentGravity) only appears if one is passed.
package com.gmail.samehadar.iosdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class IOSDialog extends Dialog {

    private final boolean spinnerClockwise;
    private final int messageGravity;
    private final CharSequence message;

    IOSDialog(Context context, boolean cancelable, boolean spinnerClockwise,
              int messageGravity, CharSequence message) {
        super(context);
        this.spinnerClockwise = spinnerClockwise;
        this.messageGravity = messageGravity;
        this.message = message;
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        float dp = getContext().getResources().getDisplayMetrics().density;

        LinearLayout box = new LinearLayout(getContext());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = (int) (16 * dp);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(10 * dp);
        ViewCompat.setBackground(box, bg);

        ProgressBar spinner = new ProgressBar(getContext());
        spinner.setIndeterminate(true);
        if (!spinnerClockwise) {
            spinner.setScaleX(-1f); // mirror the indeterminate animation to spin anticlockwise
        }
        int size = (int) (48 * dp);
        box.addView(spinner, new LinearLayout.LayoutParams(size, size));

        if (!TextUtils.isEmpty(message)) {
            TextView text = new TextView(getContext());
            text.setText(message);
            text.setTextColor(Color.WHITE);
            text.setGravity(messageGravity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = (int) (8 * dp);
            box.addView(text, lp);
        }

        setContentView(box, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public static class Builder {
        private final Context context;
        private boolean cancelable = true;
        private boolean spinnerClockwise = true;
        private int messageGravity = Gravity.CENTER;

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
            this.messageGravity = gravity;
            return this;
        }

        public IOSDialog build() {
            return new IOSDialog(context, cancelable, spinnerClockwise, messageGravity, null);
        }
    }
}
