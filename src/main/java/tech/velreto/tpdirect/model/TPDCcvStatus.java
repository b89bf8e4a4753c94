/*
 * Process-wide holder for the current CCV field state, shared through one lazily created instance
 * that starts as EMPTY.
 */
package tech.velreto.tpdirect.model;

public class TPDCcvStatus {

    public enum Status {
        OK, EMPTY, ERROR, TYPING
    }

    private static TPDCcvStatus instance;

    private Status status = Status.EMPTY;

    /**
     * Double-checked locking: the lock is taken only while the instance is still null, so later
     * calls return the shared object without locking.
     */
    public static TPDCcvStatus getInstance() {
        if (instance == null) {
            synchronized (TPDCcvStatus.class) {
                if (instance == null) {
                    instance = new TPDCcvStatus();
                }
            }
        }
        return instance;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
