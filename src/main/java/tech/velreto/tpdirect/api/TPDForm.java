/*
 * Card-entry form view that inflates four numeric fields (card number, due month, due year, CCV)
 * into itself and grades them as the user types. Every text change goes through a watcher that
 * calls updateStatus. updateStatus grades each field with a code from 0 to 3, writes the codes
 * into a TPDStatus object, turns invalid fields to the error colour and notifies the registered
 * TPDFormUpdateListener. The card-number watcher also detects the card type, swaps the field's
 * icon, sets the CCV length limit and rewrites the spacing. Focus moves forward when a field is
 * complete, and onKey moves it back when delete is pressed on an empty field.
 */
package tech.velreto.tpdirect.api;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import tech.velreto.tpdirect.R;
import tech.velreto.tpdirect.callback.TPDFormUpdateListener;
import tech.velreto.tpdirect.model.TPDStatus;
import tech.velreto.tpdirect.model.Validation;
import tech.velreto.tpdirect.utils.CardTypeMapper;
import tech.velreto.tpdirect.utils.SDKLog;

/**
 * The form is its own OnKeyListener for the month, year and CCV fields, so all backward focus
 * moves are handled in onKey.
 */
public final class TPDForm extends LinearLayout implements View.OnKeyListener {
    private LayoutInflater layoutInflater;

    private TPDFormUpdateListener formUpdateListener;
    /**
     * updateStatus fetches this lazily from TPDStatus.getInstance() and then reuses it. The same
     * object is passed to the listener on every update.
     */
    private TPDStatus status;

    private TPDNumberEditText cardNumberInput;
    private TPDNumberEditText dueMonthInput;
    private TPDNumberEditText dueYearInput;
    private TPDNumberEditText ccvInput;

    /**
     * bindViews reads this from the card number field only, so every field is reset to that
     * field's starting colour rather than its own.
     */
    private int defaultTextColor;
    private int errorTextColor = Color.RED;

    /**
     * Holds the last type returned by CardTypeMapper and is set only by setCardTypeIcon. It stays
     * 0, which falls into every default branch, until the card number first changes. The status
     * checks read this field, so date and CCV edits are graded against the most recent card type.
     */
    private int cardType = 0;
    private boolean isUsedCcv = true;

    /**
     * Caps the cursor position after reformatting: a formatted text longer than 22 characters puts
     * the cursor at 22.
     */
    private final int maxLength = 22;

    public TPDForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.layoutInflater = LayoutInflater.from(context);
        initViews();
    }

    private void initViews() {
        // With attachToRoot true, the layout is added to this view and the form itself is
        // returned, which is why the cast to LinearLayout holds.
        LinearLayout formView = (LinearLayout) layoutInflater.inflate(R.layout.a, this, true);
        // The fields must be bound before the watchers below are attached to them.
        bindViews(formView);

        // Space positions for card type 4
        amexGroupPositions = new ArrayList<>();
        // Space indices for card type 4 give a 4-6-5 grouping, e.g. "1234 567890 12345", with
        // spaces at indices 4 and 11.
        amexGroupPositions.add(4);
        amexGroupPositions.add(11);

        // Space positions for all other card types
        otherGroupPositions = new ArrayList<>();
        // Every other type uses groups of four, e.g. "1234 5678 9012 3456", with spaces at indices
        // 4, 9 and 14.
        otherGroupPositions.add(4);
        otherGroupPositions.add(9);
        otherGroupPositions.add(14);

        // The card watcher sets the type and fixes the spacing. The date and CCV watchers below
        // only refresh the status and move focus.
        cardNumberInput.addTextWatcher(new CardNumberWatcher());
        dueMonthInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateStatus();
                // Once the month has two characters, focus moves to the year field. The status is
                // refreshed first, so the listener already sees the new month.
                if (dueMonthInput.getNumber().length() == 2){
                    dueYearInput.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        dueYearInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateStatus();
                // Once the year has two characters, focus moves to the CCV field.
                if (dueYearInput.getNumber().length() == 2){
                    ccvInput.requestFocus();
                }
              }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ccvInput.addTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The CCV is the last field, so it only refreshes the status and never moves focus
                // onward.
                updateStatus();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * bind each EditText with corresponding variable.
     */
    private void bindViews(LinearLayout formView) {
        cardNumberInput = (TPDNumberEditText) formView.findViewById(R.id.b);
        dueMonthInput = (TPDNumberEditText) formView.findViewById(R.id.c);
        dueYearInput = (TPDNumberEditText) formView.findViewById(R.id.d);
        ccvInput = (TPDNumberEditText) formView.findViewById(R.id.a);
        // The card number field gets no key listener because there is no earlier field to return
        // to.
        dueMonthInput.setOnKeyListener(this);
        dueYearInput.setOnKeyListener(this);
        ccvInput.setOnKeyListener(this);

        defaultTextColor = cardNumberInput.getTextColors().getDefaultColor();
    }

    /**
     * Moves the focus back to the previous input when delete is pressed on an empty one.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-down event acts, before the field's own delete runs, so one press moves
        // focus only once; up events are passed through untouched.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        // Each branch checks that its own field is empty. A delete in a field that still holds
        // text deletes normally, and the next delete on the now-empty field moves focus back.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if ((v.getId() == ccvInput.getId()) && (ccvInput.getText().length() == 0)) {
                //This is where we go back from CCV to Due Year
                dueYearInput.requestFocus();
            } else if ((v.getId() == dueYearInput.getId()) && (dueYearInput.getText().length() == 0)) {
                //This is where we go back from the due year input to due month
                dueMonthInput.requestFocus();
            }else if ((v.getId() == dueMonthInput.getId()) && (dueMonthInput.getText().length() == 0)) {
                //This is where we go back from the due month input to card number
                cardNumberInput.requestFocus();
            }
        }

        // Always returns false, so the event is never consumed and the field's own delete handling
        // still runs.
        return false;
    }

    /**
     * Replaces every occurrence of reserve in place. Each search resumes just after the inserted
     * replacement, so a replacement is never matched again. With the empty replacement used by
     * formatCardNumber, the search resumes at the same index, e.g. "1234 5" becomes "12345".
     */
    private void replaceAll(StringBuilder source, String reserve, String replacement){
        int index = source.indexOf(reserve);
        while(index != -1) {
            source.replace(index, index + reserve.length(), replacement);
            index = source.indexOf(reserve, index + replacement.length());
        }
    }

    /**
     * Replaces any filters already on the CCV field with a single length filter.
     */
    private void setCCVMaxlength(int length){
        ccvInput.setFilters(new InputFilter[] {new InputFilter.LengthFilter(length)});
    }

    /**
     * Picks the icon and CCV length for the detected type: type 4 allows four CCV characters, and
     * every other value, including 0 and unknown ones, allows three. cardType is stored last, so
     * the status checks that follow use this type.
     */
    private void setCardTypeIcon(int cardType){
        switch (cardType) {
            case 1:
                this.cardNumberInput.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.b), null, null, null);
                setCCVMaxlength(3);
                break;
            case 2:
                this.cardNumberInput.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.f), null, null, null);
                setCCVMaxlength(3);
                break;
            case 3:
                this.cardNumberInput.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.c), null, null, null);
                setCCVMaxlength(3);
                break;
            case 4:
                this.cardNumberInput.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.a), null, null, null);
                setCCVMaxlength(4);
                break;
            case 5:
                this.cardNumberInput.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.d), null, null, null);
                setCCVMaxlength(3);
                break;
            default:
                this.cardNumberInput.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.e), null, null, null);
                setCCVMaxlength(3);
                break;
        }
        this.cardType = cardType;
    }

    /**
     * These are raw lists of Integer indices filled in initViews. contains(index) finds a match
     * because the int index is autoboxed to Integer.
     */
    private List amexGroupPositions;
    private List otherGroupPositions;
    /**
     * Returns true only when spaces sit exactly at the group indices up to the text's length and
     * nowhere else. A text shorter than a group index needs no space there. For other types, "1234
     * 56" passes, "123456" fails because index 4 holds a digit, and "12 34" fails because index 2
     * holds a space.
     */
    private boolean isSpacingValid(String cardNumber, int cardType){
        if (cardType == 4) {
            for(int index = 0;index<cardNumber.length();index++){
                if (cardNumber.charAt(index) == ' ') {
                    if (!amexGroupPositions.contains(index)){
                        return false;
                    }
                } else {
                    if (amexGroupPositions.contains(index)) {
                        return false;
                    }
                }
            }
        } else {
            for(int index = 0;index<cardNumber.length();index++){
                if (cardNumber.charAt(index) == ' ') {
                    if (!otherGroupPositions.contains(index)){
                        return false;
                    }
                } else {
                    if (otherGroupPositions.contains(index)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Sets the card type, rewrites the spacing and restores the cursor after each card number
     * edit. isChange stays true between a formatting pass and the pass that its own setText
     * triggers. That keeps the cursor position saved from the user's edit.
     */
    private class CardNumberWatcher implements TextWatcher {
        private boolean isChange;
        private int selectionStart = 0;
        private int lengthChanged = 0;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        /**
         * The cursor is saved only on a user edit. On the pass caused by this watcher's own
         * setText, isChange is still true, so the earlier position is kept.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (!isChange) {
                selectionStart = cardNumberInput.getSelectionStart();
            }

            // The type must be stored before formatting and before updateStatus, because both read
            // it.
            int cardType = CardTypeMapper.getCardType(cardNumberInput.getNumber());
            setCardTypeIcon(cardType);
            StringBuilder sb = new StringBuilder(cardNumberInput.getText().toString());
            // True when the spacing had to be rewritten. Status and focus are handled only on a
            // pass that needed no rewrite, so they always see final text.
            isChange = formatCardNumber(sb, cardType);

            if (isChange) {
                cardNumberInput.setText(sb.toString());
                int position = selectionStart;
                // When the text grew and a space now sits just before the cursor, the cursor steps
                // past it. Typing a fifth digit saves selection 5; "12345" becomes "1234 5" with
                // lengthChanged 1; index 4 is a space, so the cursor lands at 6, after the 5.
                if ((lengthChanged > 0) && (position > 0)){
                    if (sb.charAt(position-1) == ' '){
                        position++;
                    }
                }
                // Keep the cursor within the length limit.
                if (sb.length() > maxLength) {
                    position = maxLength;
                }

                // getSelectionStart can be -1 when the field has no cursor, and setSelection needs
                // a non-negative index.
                if (position<0){
                    position = 0;
                }
                cardNumberInput.setSelection(position);
            } else {
                // Reached only when the spacing was already valid, so the grades come from the
                // final text.
                updateStatus();

                // Type 5 advances to the month field only when getNumber() has exactly 19
                // characters.
                if (cardType == 5){
                    if (cardNumberInput.getNumber().length() == 19){
                        dueMonthInput.requestFocus();
                    }
                } else {
                    // Wait until the card number is complete
                    if (getCardNumberStatus() == 3){
                        return;
                    } else if (getCardNumberStatus() == 1) {
                        return;
                    }
                    // Reached for status 0 or 2, so a full-length number that fails validation
                    // still moves focus on; its error colour marks the problem.
                    dueMonthInput.requestFocus();
                }
            }
        }

        /**
         * Puts the spaces of the card number at their positions.
         * @return whether the text was reformatted
         */
        private boolean formatCardNumber(StringBuilder sb, int cardType){
            // Text that is already spaced correctly is left alone, which ends the setText and
            // re-entry cycle.
            if (isSpacingValid(sb.toString(), cardType)) {
                return false;
            }

            // Length before reformatting, used to record how much the text grew or shrank.
            int length = sb.length();
            replaceAll(sb, " ", "");
            List blanks;
            if (cardType == 4) {
                blanks = amexGroupPositions;
            } else {
                // other card
                blanks = otherGroupPositions;
            }
            // Positions are applied in ascending order to the growing text, so each index already
            // counts the spaces inserted before it. Sixteen digits for other types: inserting at 4
            // gives length 17, at 9 gives 18, at 14 gives 19, "1234 5678 9012 3456". A space is
            // added only when a character follows that index, so "1234" gets none.
            for (Object pos : blanks){
                int position = (int)pos;
                if (sb.length() > position) {
                    if (sb.charAt(position) != ' ') {
                        sb.insert(position, ' ');
                    }
                }
            }

            if (sb.length() > 1) {
                if (sb.charAt(sb.length() - 1) == ' ') {
                    sb.deleteCharAt(sb.length() - 1);
                }
            }
            // Positive when spaces were added, zero or negative otherwise. Deleting the first
            // digit of "1234 5678" leaves "234 5678", which is reformatted to "2345 678" with
            // lengthChanged 0. Only a positive value lets the cursor skip a new space.
            lengthChanged = (sb.length() - length);
            return true;
        }
    }

    /**
     * Grades the number by the minimum length for the current type: 16 for types 1 to 3 and
     * unknown types, 15 for type 4, 13 for type 5. For example, type 4 with 14 characters gives 3,
     * while 15 characters go on to Validation.isValidCardNumber for 0 or 2.
     */
    private int getCardNumberStatus() {
        //The status of the card number textview
        //0 = valid
        //1 = Nothing is in the card number edittext
        //2 = invalid
        //3 = card number too short
        StringBuffer sb = new StringBuffer("");
        sb.append(getTotalCardNumber());

        if (sb.length() == 0) {
            return 1;
        }
        int lenLess = 16;

        switch (cardType) {
            case 1:
            case 2:
            case 3:
                lenLess = 16;
                break;
            case 4:
                lenLess = 15;
                break;
            case 5:
                lenLess = 13;
                break;
            default:
                break;
        }

        // Length is checked before validation, so a number that is only too short is never graded
        // 2 and keeps the default colour.
        if (sb.length() < lenLess) {
            return 3;
        }else if(Validation.isValidCardNumber(sb)) {
            return 0;
        }else {
            return 2;
        }
    }

    protected StringBuffer getTotalCardNumber(){
        return cardNumberInput.getNumber();
    }

    /**
     * Both fields empty gives 1. If either field has fewer than two characters, the result is 3,
     * e.g. month "12" with year "3". Only two complete fields reach Validation.isValidDueDate,
     * which decides between 0 and 2.
     */
    private int getDueDateStatus() {
        //The status of the due date
        //0 = valid
        //1 = Nothing is in the due date edittext
        //2 = invalid
        //3 = due date incomplete
        if ((getDueYear().length() == 0) && (getDueMonth().length() == 0)) {
            return 1;
        }

        if (getDueYear().length() < 2 || getDueMonth().length() < 2) {
            return 3;
        }

        if(Validation.isValidExpiry(getDueYear(), getDueMonth())) {
            return 0;
        }else {
            return 2;
        }
    }

    protected StringBuffer getDueMonth(){
        return dueMonthInput.getNumber();
    }

    protected StringBuffer getDueYear(){
        return dueYearInput.getNumber();
    }

    /**
     * With the CCV turned off, the grade is always 0, so the field never holds up the form.
     * Otherwise an empty field gives 1, and fewer than 4 characters for type 4 or 3 for other
     * types gives 3. Only then does Validation.isValidCcv decide between 0 and 2. These minimums
     * match the maximums set in setCardTypeIcon.
     */
    private int getCcvStatus() {
        //The status of the ccv
        //0 = valid
        //1 = Nothing is in the ccv edittext
        //2 = invalid
        //3 = ccv too short
        StringBuffer sb = getCCV();

        if(!isUsedCcv){
            return 0;
        }

        if (sb.length() == 0) {
            return 1;
        }

        if (cardType == 4) {
            //Check if the user inputted 4 numbers
            if (sb.length() < 4) {
                return 3;
            }
        } else {
            //Check if the user inputted 3 numbers
            if (sb.length() < 3) {
                return 3;
            }
        }

        if(Validation.isValidCcv(sb)) {
            return 0;
        }else {
            return 2;
        }
    }

    protected StringBuffer getCCV() {
        return ccvInput.getNumber();
    }

    public boolean getIsUsedCcv() {
        return isUsedCcv;
    }

    /**
     * The flag is set before clearing, so the status refresh from the CCV watcher already sees the
     * new setting. GONE also removes the field's space from the layout.
     */
    public void setIsUsedCcv(boolean isUsedCcv) {
        this.isUsedCcv = isUsedCcv;
        //Clear ccv
        this.ccvInput.setText("");
        this.ccvInput.setVisibility(this.isUsedCcv?VISIBLE:GONE);
    }

    /**
     * Each setText fires that field's watcher, so the status is recomputed and the listener called
     * once per cleared field.
     */
    public void clearInputs() {
        cardNumberInput.setText("");
        dueYearInput.setText("");
        dueMonthInput.setText("");
        ccvInput.setText("");
    }

    /**
     * Every watcher ends here: the three grades are stored, the fields recoloured, and the same
     * status object is passed to the listener.
     */
    private void updateStatus() {
        if(status == null){
            status = TPDStatus.getInstance();
        }
        SDKLog.debug("TPDForm", "nowCardType = "+cardType);
        status.setNumberStatus(getCardNumberStatus());
        status.setExpiryStatus(getDueDateStatus());
        status.setCvvStatus(getCcvStatus());
        updateTextColors();

        if(formUpdateListener != null){
            formUpdateListener.onStatusUpdated(status);
        }
    }

    /**
     * Only one listener is kept: a new one replaces the old, and null stops notifications.
     */
    public void setOnFormUpdateListener(TPDFormUpdateListener listener){
        formUpdateListener = listener;
    }

    /**
     * Only grade 2 switches a field to the error colour; empty (1) and incomplete (3) fields keep
     * the default. Month and year share the expiry grade, and the CCV reads its own.
     */
    private void updateTextColors(){
        cardNumberInput.setTextColor(status.getNumberStatus() == 2 ? errorTextColor : defaultTextColor);
        dueMonthInput.setTextColor(status.getExpiryStatus() == 2 ? errorTextColor : defaultTextColor);
        dueYearInput.setTextColor(status.getExpiryStatus() == 2 ? errorTextColor : defaultTextColor);
        ccvInput.setTextColor(status.getCvvStatus() == 2 ? errorTextColor : defaultTextColor);
    }

    /**
     * Set color of texts on views if status is incorrect.<br>
     * Default color is Red.
     * @param errorTextColor error text color
     */
    public void setTextErrorColor(int errorTextColor) {
        // The new colour takes effect at the next updateStatus; fields already showing the error
        // colour keep the old colour until then.
        this.errorTextColor = errorTextColor;
    }
}
