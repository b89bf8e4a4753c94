/*
 * The payment server's answer to a confirmed EasyWallet payment: its status (0 is paid) and the trade,
 * bank transaction and order numbers.
 */
package tech.velreto.tpdirect.api;

public class TPDEasyWalletResult {
    private int status;
    private String recTradeId;
    private String bankTransactionId;
    private String orderNumber;

    public static TPDEasyWalletResult create(int status, String recTradeId, String bankTransactionId, String orderNumber) {
        return new TPDEasyWalletResult(status, recTradeId, bankTransactionId, orderNumber);
    }

    private TPDEasyWalletResult(int status, String recTradeId, String bankTransactionId, String orderNumber) {
        this.status = status;
        this.recTradeId = recTradeId;
        this.bankTransactionId = bankTransactionId;
        this.orderNumber = orderNumber;
    }
}
