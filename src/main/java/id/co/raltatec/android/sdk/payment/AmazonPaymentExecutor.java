/*
 * Holds purchase state for a payment flow: target SKU, receipt, developer payload, the activity, a
 * listener and a fixed activity request code. The constructor is private and a static field holds
 * the instance, so instances can only be made inside this class.
 */
package id.co.raltatec.android.sdk.payment;

import android.app.Activity;

public class AmazonPaymentExecutor {
	private static final String KTag = "MGSDK.AmazonPaymentExecutor";
	public static final int ACTIVITY_REQUEST_CODE = 10002;

	private String mTargetSku;
	private String mReceipt;
	private String mDevPayload;

	private Activity mActivity;

	protected IAmazonPaymentListener mListener;

	private static AmazonPaymentExecutor mInstance;

	private AmazonPaymentExecutor() {
	}

}
