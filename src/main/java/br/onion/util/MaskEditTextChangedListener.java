package br.onion.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Formats the digits typed into an EditText with a mask such as "(##) #########": each '#' takes
 * the next digit and the other characters are put in as the digits reach them. Digits beyond the
 * mask are dropped.
 */
public class MaskEditTextChangedListener implements TextWatcher {
    private final String mask;
    private final EditText editText;
    private boolean isUpdating;

    public MaskEditTextChangedListener(String mask, EditText editText) {
        this.mask = mask;
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (isUpdating) {
            return;
        }
        String digits = s.toString().replaceAll("\\D", "");
        StringBuilder masked = new StringBuilder();
        int i = 0;
        // A literal is written only when a digit follows it, so deleting never gets stuck on one.
        for (int m = 0; m < mask.length() && i < digits.length(); m++) {
            char c = mask.charAt(m);
            if (c == '#') {
                masked.append(digits.charAt(i++));
            } else {
                masked.append(c);
            }
        }
        if (!masked.toString().equals(s.toString())) {
            isUpdating = true;
            editText.setText(masked);
            editText.setSelection(masked.length());
            isUpdating = false;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
