package tech.velreto.tpdirect.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import tech.velreto.tpdirect.utils.CardTypeMapper;

/** The payment SDK's card rules that the card form and the prime request rest on. */
public class ValidationTest {
    static StringBuffer sb(String s) {
        return new StringBuffer(s);
    }

    @Test
    public void cardTypeFollowsTheIssuerRangeOfTheLeadingDigits() {
        String[] numbers = {"4", "5105", "2221", "2720", "2721", "3530", "3527", "35", "34", "37", "62", "6011"};
        int[] types = {2, 3, 3, 3, 0, 1, 0, 0, 4, 4, 5, 0};
        for (int i = 0; i < numbers.length; i++) {
            assertEquals(numbers[i], types[i], CardTypeMapper.getCardType(sb(numbers[i])));
        }
    }

    @Test
    public void cardNumberNeedsItsTypesLengthAndTheLuhnSum() {
        assertTrue(Validation.isValidCardNumber(sb("4242424242424242")));
        assertFalse(Validation.isValidCardNumber(sb("4242424242424241")));
        assertFalse(Validation.isValidCardNumber(sb("4222222222222")));
        assertTrue(Validation.isValidCardNumber(sb("378282246310005")));
        assertFalse(Validation.isValidCardNumber(sb("424242424242424")));
        assertTrue(Validation.isValidCardNumber(sb("6200000000000")));
        assertTrue(Validation.isValidCardNumber(sb("6200000000000000000")));
        assertTrue(Validation.isValidCardNumber(sb("3530111333300000")));
        assertFalse(Validation.isValidCardNumber(sb("4242 4242 4242 4242")));
    }

    @Test
    public void expiryMonthIsOneToTwelveAndYearTwoDigits() {
        assertTrue(Validation.isValidExpiry(sb("30"), sb("01")));
        assertTrue(Validation.isValidExpiry(sb("30"), sb("12")));
        assertFalse(Validation.isValidExpiry(sb("30"), sb("13")));
        assertFalse(Validation.isValidExpiry(sb("30"), sb("00")));
        assertFalse(Validation.isValidExpiry(sb("3"), sb("12")));
    }

    @Test
    public void ccvIsThreeOrFourDigits() {
        assertTrue(Validation.isValidCcv(sb("123")));
        assertTrue(Validation.isValidCcv(sb("1234")));
        assertFalse(Validation.isValidCcv(sb("12")));
        assertFalse(Validation.isValidCcv(sb("12a")));
    }
}
