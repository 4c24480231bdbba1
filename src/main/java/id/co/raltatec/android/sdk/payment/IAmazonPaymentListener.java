package id.co.raltatec.android.sdk.payment;

/**
 * Listener slot of AmazonPaymentExecutor, which has no purchase flow yet.
 */
public interface IAmazonPaymentListener {
}
