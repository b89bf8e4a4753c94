/*
 * The payment server's answer to a confirmed JkoPay payment: its status (0 is paid) and the trade,
 * bank transaction and order numbers.
 */
package tech.velreto.tpdirect.api;

public class TPDJkoPayResult {
    private int status;
    private String recTradeId;
    private String bankTransactionId;
    private String orderNumber;

    public static TPDJkoPayResult create(int status, String recTradeId, String bankTransactionId, String orderNumber) {
        return new TPDJkoPayResult(status, recTradeId, bankTransactionId, orderNumber);
    }

    private TPDJkoPayResult(int status, String recTradeId, String bankTransactionId, String orderNumber) {
        this.status = status;
        this.recTradeId = recTradeId;
        this.bankTransactionId = bankTransactionId;
        this.orderNumber = orderNumber;
    }
}
