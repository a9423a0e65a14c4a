package app.billing;

/**
 * Checked exception for failures of the billing operations.
 */
public class BillingException extends Exception {
    public BillingException(String message) {
        super(message);
    }
}
