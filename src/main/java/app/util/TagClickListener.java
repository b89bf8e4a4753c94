package app.util;

import android.content.DialogInterface;
import android.view.View;

/**
 * A dialog button's listener: the button's tag holds the dialog (an AlertDialogHelper or a
 * framework dialog), which the base onClick dismisses. Screens override onClick and call super.
 */
public class TagClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        new ClickFeedbackTask(view).start();
        Object tag = view.getTag();
        if (tag instanceof AlertDialogHelper) {
            ((AlertDialogHelper) tag).dismiss();
        } else if (tag instanceof DialogInterface) {
            ((DialogInterface) tag).dismiss();
        }
    }
}
