/*
 * Strips every string listed in NetworkService.textLocks from an EditText as the user types, moves
 * the cursor to the end and names the removed entries in a toast.
 */
package app.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.zalvenor.calltaxi.service.NetworkService;

public class ForbiddenCharWatcher implements TextWatcher {
    Context context;
    EditText editText;
    
    public ForbiddenCharWatcher(Context context, EditText editText)
    {
        this.editText = editText;
        this.context = context;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (editText!=null) {
            String etText = editText.getText().toString();
            boolean existForbiddenString = false;
            String replacedChars = "";
            for (String forbiddenStr : NetworkService.textLocks) {
                if (etText.indexOf(forbiddenStr)!=-1) {
                    existForbiddenString = true;
                    // The regex is the entry prefixed with a backslash, so a single metacharacter
                    // such as a dot or pipe is matched literally.
                    etText = etText.replaceAll("\\" + (forbiddenStr),"");
                    replacedChars = replacedChars + forbiddenStr + " ";
                }
            }
            if (existForbiddenString) {
                // setText fires this method again; it acts a second time only if the new text
                // still contains an entry.
                editText.setText(etText);
                editText.setSelection(editText.getText().length());
                Toast.makeText(context, "輸入內容不得包含有" + replacedChars + "符號。", Toast.LENGTH_SHORT).show();
            }
        }
    }
};
