/*
 * Shows a message with yes and no buttons in a dialog pinned near the top of the screen at full
 * width. The message and listeners are stored by the setters and applied only in onCreate, so they
 * must be set before the dialog is first shown. A button whose listener was never set gets no
 * click handler.
 */
package br.onion;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class ConfirmationDialog extends Dialog {

    private Button yesButton;
    private Button noButton;
    private TextView msgTextView;

    private String mMessage;

    private View.OnClickListener listenerPositive = null;
    private View.OnClickListener listenerNegative = null;

    private Context mContext;

    public ConfirmationDialog(Context context) {
        super(context);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A window feature must be requested before setContentView, so this order cannot be
        // swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirmation);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        // With top gravity, y moves the window 80 pixels down from the top edge.
        params.gravity = Gravity.TOP;
        params.y = 80;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        getWindow().setAttributes(params);

        yesButton = (Button) findViewById(R.id.positiveButton);
        noButton = (Button) findViewById(R.id.negativeButton);
        msgTextView = (TextView) findViewById(R.id.messageTextView);
        msgTextView.setText(mMessage);

        // A null listener is skipped, leaving that button with no click handler.
        if (listenerPositive != null) yesButton.setOnClickListener(listenerPositive);
        if (listenerNegative != null) noButton.setOnClickListener(listenerNegative);
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public void setPositiveOnClickListener(View.OnClickListener listener) {
        this.listenerPositive = listener;
    }

    public void setNegativeOnClickListener(View.OnClickListener listener) {
        this.listenerNegative = listener;
    }


}
