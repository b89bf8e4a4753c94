/*
 * Static checks for payment card input. isValidCardNumber chooses a digit-count pattern from the
 * card type and also requires a Luhn checksum pass. Expiry validation builds a "20YYMM" string
 * from year and month and matches it against one regex. The remaining helpers are simple null,
 * zero and empty checks.
 */
package tech.velreto.tpdirect.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tech.velreto.tpdirect.utils.CardTypeMapper;

public class Validation {

    public static boolean isNonZero(int num) {
        return num != 0;
    }

    public static boolean isFilled(String text) {
        // The literal "NA" is treated the same as an empty or null value.
        return text != null && !text.equals("NA") && !text.equals("");
    }

    public static boolean isNonNull(String text) {
        return text != null;
    }

    public static boolean isValidCcv(StringBuffer ccv) {
        // Accepts only three or four ASCII digits; spaces or separators make it fail.
        Pattern pattern = Pattern.compile("^\\d{3,4}$");
        Matcher matcher = pattern.matcher(ccv);
        return matcher.matches();
    }

    /**
     * Type 4 requires exactly 15 digits, type 5 any length from 13 to 19, and types 0 to 3 or any
     * unlisted type exactly 16; the Luhn check runs as well, so both must hold.
     */
    public static boolean isValidCardNumber(StringBuffer cardNumber) {
        if (cardNumber == null) return false;

        int cardType = CardTypeMapper.getCardType(cardNumber);

        int size = 16;
        String cardNoPattern = "^\\d{" + size + "}$";
        String pattern = cardNoPattern;
        switch (cardType) {
            case 0:
                pattern = cardNoPattern;
                break;
            case 1:
                pattern = cardNoPattern;
                break;
            case 2:
                pattern = cardNoPattern;
                break;
            case 3:
                pattern = cardNoPattern;
                break;
            case 4:
                pattern = "^\\d{15}$";
                break;
            case 5:
                pattern = "^\\d{13,19}$";
                break;
        }

        Pattern typeSpecifiedPattern = Pattern.compile(pattern);
        Matcher matcher = typeSpecifiedPattern.matcher(cardNumber);

        boolean isPatternValid = matcher.matches();
        boolean isLuhnValid = passesLuhn(cardNumber);

        return isPatternValid && isLuhnValid;
    }

    // CHECK: 20xyMM
    public static boolean isValidExpiry(StringBuffer year, StringBuffer month) {
        StringBuffer dateString = new StringBuffer();
        dateString.append("20");
        dateString.append(year);
        dateString.append(month);

        Pattern pattern = Pattern.compile("^20\\d{2}(([0][1-9])|([1][0-2]))$");
        Matcher matcher = pattern.matcher(dateString);
        boolean matchResult = matcher.matches();

        // Clears the local buffer after matching; the result has already been stored in
        // matchResult.
        dateString.delete(0, dateString.length());
        return matchResult;
    }

    public static boolean hasNonNullValue(String value) {
        return value != null;
    }

    // Luhn checksum over the digits
    public static boolean passesLuhn(StringBuffer creditCardNum) {
        int sum = 0;
        boolean alternate = true;

        if (creditCardNum == null) return false;

        for (int i = creditCardNum.length() - 1; i >= 0; i--) {
            char c = creditCardNum.charAt(i);
            if (!Character.isDigit(c)) {
                return false;
            }

            int n = Character.getNumericValue(c);

            // The flag is flipped before use, so the rightmost digit is not doubled and every
            // second digit leftward is; for "18" the 8 stays 8 and the 1 becomes 2, the sum is 10,
            // and it passes.
            alternate = !alternate;
            if (alternate) {
                n *= 2;
            }

            if (n > 9) {
                // For a doubled digit from 10 to 18 this equals summing its two digits, for
                // example 16 becomes 6 + 1 = 7.
                n = (n % 10) + 1;
            }
            sum += n;
        }
        return sum % 10 == 0;
    }

}
