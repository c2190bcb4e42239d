/*
 * Progress dialog without a title bar whose body is the custom_progress_dialog layout; setMessage
 * writes into that layout's title_tv, so it only works after a constructor has set the content
 * view.
 */
package com.torvario.customprogressbar;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.torvario.app.R;

public class CircleProgressDialog extends Dialog {

    public CircleProgressDialog(Context context, int theme) {
        super(context, theme);

        // The no-title feature has to be requested before setContentView, because Android refuses
        // window feature requests once content is added; each constructor keeps this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_progress_dialog);
    }

    protected CircleProgressDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_progress_dialog);
    }


    public CircleProgressDialog(Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.custom_progress_dialog);

    }

    public void setMessage(String msg) {
        TextView titleTv = (TextView) findViewById(R.id.title_tv);
        titleTv.setText(msg);
    }

}
