/*
 * Process-wide holder of the validity codes for the card number, CVV and expiry fields, where 0
 * means valid. All three start at 1, so isAllValid stays false until every field has been set to
 * 0.
 */
package tech.velreto.tpdirect.model;

public class TPDStatus {

    private static TPDStatus instance;

    private int numberStatus = 1;
    private int cvvStatus = 1;
    private int expiryStatus = 1;

    /**
     * Created lazily under a class lock and shared by every caller, so a field set in one place is
     * visible to all readers.
     */
    public static TPDStatus getInstance() {
        if (instance == null) {
            synchronized (TPDStatus.class) {
                if (instance == null) {
                    instance = new TPDStatus();
                }
            }
        }
        return instance;
    }

    public int getNumberStatus() {
        return numberStatus;
    }

    public int getExpiryStatus() {
        return expiryStatus;
    }

    public int getCvvStatus() {
        return cvvStatus;
    }

    public void setNumberStatus(int numberStatus) {
        this.numberStatus = numberStatus;
    }

    public void setExpiryStatus(int expiryStatus) {
        this.expiryStatus = expiryStatus;
    }

    public void setCvvStatus(int cvvStatus) {
        this.cvvStatus = cvvStatus;
    }

    /**
     * Any non-zero code in any of the three fields makes this false.
     */
    public boolean isAllValid() {
        return numberStatus == 0 && cvvStatus == 0 && expiryStatus == 0;
    }

}
