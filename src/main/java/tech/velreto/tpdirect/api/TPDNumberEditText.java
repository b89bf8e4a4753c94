/*
 * A field of the card form (layout a): an EditText whose number is its text without the spaces that
 * the form puts between the card number's groups.
 */
package tech.velreto.tpdirect.api;

import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class TPDNumberEditText extends EditText {

    public TPDNumberEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addTextWatcher(TextWatcher watcher) {
        addTextChangedListener(watcher);
    }

    /**
     * The text as typed, less its spaces: "1234 5678" gives "12345678".
     */
    public StringBuffer getNumber() {
        return new StringBuffer(getText().toString().replace(" ", ""));
    }
}
