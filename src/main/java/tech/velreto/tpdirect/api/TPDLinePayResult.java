/*
 * The payment server's answer to a confirmed LinePay payment: its status (0 is paid) and the trade,
 * bank transaction and order numbers.
 */
package tech.velreto.tpdirect.api;

public class TPDLinePayResult {
    private int status;
    private String recTradeId;
    private String bankTransactionId;
    private String orderNumber;

    public static TPDLinePayResult create(int status, String recTradeId, String bankTransactionId, String orderNumber) {
        return new TPDLinePayResult(status, recTradeId, bankTransactionId, orderNumber);
    }

    private TPDLinePayResult(int status, String recTradeId, String bankTransactionId, String orderNumber) {
        this.status = status;
        this.recTradeId = recTradeId;
        this.bankTransactionId = bankTransactionId;
        this.orderNumber = orderNumber;
    }
}
