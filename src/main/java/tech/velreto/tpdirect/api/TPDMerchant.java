/*
 * Holds the merchant name, card types and auth methods that TPDGooglePay reads to build its
 * requests.
 */
package tech.velreto.tpdirect.api;

public class TPDMerchant {
    private String name;

    public String getName() {
        return name;
    }

    /**
     * Starts with both methods, so the empty-methods check in TPDGooglePay passes without setup.
     */
    private TPDCard.AuthMethod[] authMethods = {TPDCard.AuthMethod.PanOnly,TPDCard.AuthMethod.Cryptogram3DS};
    public TPDCard.AuthMethod[] getAuthMethods() {
        return authMethods;
    }

    /**
     * Stays null until setCardTypes is called.
     */
    private TPDCard.CardType[] cardTypes;
    public TPDCard.CardType[] getCardTypes() {
        return cardTypes;
    }

    public void setCardTypes(TPDCard.CardType[] cardTypes){
        this.cardTypes = cardTypes;
    }
}
