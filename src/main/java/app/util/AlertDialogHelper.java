/*
 * Builds and shows one custom alert dialog at a time for an activity, from the alert_dialog layout
 * with an icon, a title, a message, a positive button, a negative/neutral pair and a return
 * button. showDialog first dismisses any dialog this helper still shows, then inflates new views
 * and stores them in the fields, so showReturnButton and updateButtons work only after a
 * showDialog call has set those fields. Each button is tagged with this helper (the return button
 * only in showReturnButton), so a shared click listener can reach it and call dismiss. Exceptions
 * while showing or dismissing are swallowed.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvenor.calltaxi.R;

public class AlertDialogHelper 
{
    Activity activity = null;
    /**
     * Holds the dialog from the latest showDialog; it is reset to null only when dismiss finds it
     * showing, so after a hidden or cancelled dialog it may still refer to the old one.
     */
    public AlertDialog dialog = null;
    /**
     * Cleared by every dismiss call, whether or not a dialog is showing; nothing in this class
     * sets it to anything else.
     */
    public String address = "";
    ImageView icon = null;
    TextView title = null;
    TextView message = null;
    Button positiveButton = null;
    Button negativeButton = null;
    Button neutralButton = null;
    Button returnButton = null;

    public AlertDialogHelper(Activity activity) {
        this.activity = activity;
    }

    //Dismiss the pop-up dialog completely
    public void dismiss() {
        // Nothing is closed when the activity is null or finishing, or the dialog is null or not
        // showing; in those cases dialog keeps its value. Any exception from the platform is
        // ignored.
        try {
            address = "";
            if (activity != null) {
                if (!activity.isFinishing()) {
                    if (dialog != null)   {
                        if ( dialog.isShowing() ) {
                            dialog.dismiss();
                            dialog = null;
                        }
                    }
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Needs returnButton from a prior showDialog; without one this throws NullPointerException.
     * Afterwards updateButtons hides the negative button and shows the neutral one, which carries
     * the same label and listener.
     */
    public void showReturnButton(TagClickListener listener) {
        returnButton.setText("返回並更新地址點位");
        returnButton.setVisibility(View.VISIBLE);
        returnButton.setTag(this);
        returnButton.setOnClickListener(listener);
        updateButtons();
    }

    /**
     * Synchronized so two callers cannot interleave dismissing and rebuilding the fields. Null
     * texts become empty, and an empty title, message or button name hides that view. A null
     * listener gets a default that starts a ClickFeedbackTask on the clicked view and then
     * dismisses.
     */
    public synchronized void showDialog(int resource, String titleStr, String messageStr, String positiveName, String negativeName,View.OnClickListener positiveListener, View.OnClickListener negativeListener, boolean disableDismiss) {
        try {
            if (activity == null || activity.isFinishing()) {
                return;
            }
            // Closes the previous dialog before the fields are pointed at the new views; otherwise
            // the old dialog would stay on screen with no reference left to dismiss it.
            dismiss();
            if (titleStr == null) {
                titleStr = "";
            }
            if (messageStr == null) {
                messageStr = "";
            }
            if (positiveName == null) {
                positiveName = "";
            }
            if (negativeName == null) {
                negativeName = "";
            }
            View view = LayoutInflater.from(activity).inflate(R.layout.alert_dialog, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setView(view);

            icon = (ImageView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
            message = (TextView) view.findViewById(R.id.message);
            positiveButton = (Button) view.findViewById(R.id.yes);
            // The negative (ok) and neutral (no) views get the same label and listener below, so
            // updateButtons can switch which one is visible without changing what a click does.
            negativeButton = (Button) view.findViewById(R.id.ok);
            neutralButton = (Button) view.findViewById(R.id.no);
            returnButton = (Button) view.findViewById(R.id.back);
            positiveButton.setTag(this);
            negativeButton.setTag(this);
            neutralButton.setTag(this);

            icon.setBackgroundResource(resource);
            title.setText(titleStr);
            if (titleStr.equals("")) {
                title.setVisibility(View.GONE);
            }
            message.setText(messageStr);
            if (messageStr.equals("")) {
                message.setVisibility(View.GONE);
            }
            
            if (positiveName.equals("")) {
                positiveButton.setVisibility(View.GONE);
            } else {
                positiveButton.setText(positiveName);
                if (positiveListener!=null) {
                    positiveButton.setOnClickListener(positiveListener);
                } else { 
                    //No action listener is set, use default listener
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View p1) {
                                ClickFeedbackTask t = new ClickFeedbackTask(p1);
                                t.start();
                                dismiss();
                            }
                            
                        });
                }
            }
            // An empty negative name hides both the negative and the neutral button together.
            if (negativeName.equals("")) {
                negativeButton.setVisibility(View.GONE);
                neutralButton.setVisibility(View.GONE);
            } else {
                negativeButton.setText(negativeName);
                neutralButton.setText(negativeName);
                if (negativeListener!=null) {
                    negativeButton.setOnClickListener(negativeListener);
                    neutralButton.setOnClickListener(negativeListener);
                } else {
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View p1) {
                                ClickFeedbackTask t = new ClickFeedbackTask(p1);
                                t.start();
                                dismiss();
                            }
                        });
                    neutralButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View p1) {
                                ClickFeedbackTask t = new ClickFeedbackTask(p1);
                                t.start();
                                dismiss();
                            }
                        });
                }
            }

            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            // With disableDismiss the listener returns true for every key code, so back and all
            // other keys are consumed and the dialog closes only through its buttons or dismiss;
            // outside touches are already turned off above.
            if (disableDismiss) {
                //Consume all key events, including back
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            if ((keyCode ==  KeyEvent.KEYCODE_BACK)) {
                                return true;
                            } else {
                                return true;
                            }
                        }
                    });
            }
            dialog.show();
            WindowManager.LayoutParams layoutparams = dialog.getWindow().getAttributes();
            // Sets the window's y offset to minus 50dp converted to pixels for the screen density,
            // e.g. y = -100 on a density of 2.0.
            layoutparams.y = -1 * (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, activity.getResources().getDisplayMetrics());
            dialog.getWindow().setAttributes(layoutparams);
        } catch (Exception e) {}
    }

    /**
     * Assumes showDialog has run, since both buttons come from its layout; swapping to the neutral
     * button keeps the same label and listener in the other slot.
     */
    public void updateButtons() {
        negativeButton.setVisibility(View.GONE);
        neutralButton.setVisibility(View.VISIBLE);
    }
}
