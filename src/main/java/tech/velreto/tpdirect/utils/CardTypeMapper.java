/*
 * The card type of a card number, from the issuer ranges of its leading digits: 1 JCB (3528-3589),
 * 2 Visa (4), 3 MasterCard (51-55, 2221-2720), 4 American Express (34, 37), 5 UnionPay (62), 0 when
 * the digits typed so far name none of them. The numbers are the values of TPDCard.CardType.
 */
package tech.velreto.tpdirect.utils;

public class CardTypeMapper {
    public static int getCardType(StringBuffer cardNumber) {
        String number = cardNumber == null ? "" : cardNumber.toString();
        if (number.startsWith("4")) {
            return 2;
        }
        if (number.startsWith("34") || number.startsWith("37")) {
            return 4;
        }
        if (number.startsWith("62")) {
            return 5;
        }
        if (inRange(number, 2, 51, 55) || inRange(number, 4, 2221, 2720)) {
            return 3;
        }
        if (inRange(number, 4, 3528, 3589)) {
            return 1;
        }
        return 0;
    }

    /** Whether the first digits of number, read as a number, lie between low and high. */
    private static boolean inRange(String number, int digits, int low, int high) {
        if (number.length() < digits) {
            return false;
        }
        try {
            int prefix = Integer.parseInt(number.substring(0, digits));
            return prefix >= low && prefix <= high;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
