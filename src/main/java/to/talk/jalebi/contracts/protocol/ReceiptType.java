package to.talk.jalebi.contracts.protocol;

/**
 * ReceiptType describes the types of receipts.
 *
 */
public enum ReceiptType {
    /**
     * Code that switches on receipt type must cover all five values, including LOCAL and ERROR.
     */
    SERVER, DELIVERY, READ, LOCAL, ERROR
}
