/*
 * Clears an EditText and shows a toast whenever its text contains any character other than an
 * ASCII letter or digit, checking the full text on each change.
 */
package app.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import java.util.regex.Pattern;

public class AlphanumericWatcher implements TextWatcher {
    Context context;
    EditText editText;

    public AlphanumericWatcher(Context context, EditText editText) { 
        this.context = context;
        this.editText = editText;
    }

    /**
     * The pattern matches exactly one character and matches() needs the whole input to fit, so
     * this is true only for single-character strings such as "a" or "7"; "ab" gives false.
     */
    public boolean isAlphanumeric(String str){
        Pattern pattern = Pattern.compile("[a-zA-Z0-9]");
        return pattern.matcher(str).matches();
    }

    @Override
        public void afterTextChanged(Editable s) {
    }

    @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Reads the field rather than s; clearing it fires this method again with empty text,
        // which the check below skips, so the clearing does not repeat.
        String inputString = this.editText.getText().toString();
        if (!inputString.equals("") && inputString.length() > 0) {
            for (char ch : inputString.toCharArray()) {
                if (!this.isAlphanumeric(String.valueOf(ch))) {
                    //Clear the whole input on any non-alphanumeric character
                    this.editText.setText("");
                    Toast.makeText(this.context, "輸入內容必須為英數，請重新輸入。", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    }
};
