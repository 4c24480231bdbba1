/*
 * Error codes as an enum; each carries a fixed number, 0 for success and negative otherwise, which
 * Number returns for comparing with numeric codes in replies.
 */
package id.co.raltatec.android.common;

/**
 * Error codes, numbered as Symbian's system error codes.
 */
public enum TError {
    KErrNone(0),
    KErrNotFound(-1),
    KErrGeneral(-2),
    KErrCancel(-3),
    KErrAlreadyExists(-11),
    KErrNotReady(-18),
    KErrUnknown(-19),
    KErrCorrupt(-20),
    KErrAccessDenied(-21),
    KErrCouldNotConnect(-34),
    KErrBadDescriptor(-38);

    private final int mNumber;

    TError(int aNumber) { mNumber = aNumber; }

    public int Number() { return mNumber; }
}
