/*
 * Bundles the fixed inputs of a snapshots process: flow kind, mode, event token, order id, op id,
 * and an optional snapshots cookie with a flag saying whether to use it. Three factories build the
 * common shapes. createWithCookie fixes the V3 flow and GENERIC mode, leaves the order id null and
 * sets the flag true. create takes flow and mode, with no cookie and the flag false.
 * createForOrder fixes V3 and GENERIC with an order id but no op id or cookie. toString prints
 * every field for logging.
 */
package il.co.eltevik.lupagroupa.checkout;

import androidx.annotation.NonNull;

import il.co.eltevik.lupagroupa.FlowGoBasket;
import il.co.eltevik.util.TextUtil;

import java.io.Serializable;

public class SnapshotsProcessParams implements Serializable {
    private static final long serialVersionUID = 3L;
    private final FlowGoBasket.FlowKind mFlowKind;
    private final FlowGoBasket.Mode mMode;
    private final String mEventToken;
    private final String mOrderId;
    private final String mOpId;
    private final boolean mUseSnapshotsCookie;
    private final String mSnapshotsCookie;

    /**
     * Takes the cookie before the flag and stores every argument unchecked, so null tokens, ids or
     * enums pass straight through.
     */
    public SnapshotsProcessParams(FlowGoBasket.FlowKind flowKind, FlowGoBasket.Mode mode, String eventToken, String orderId,
                                   String opId, String snapshotsCookie, boolean useSnapshotsCookie) {
        mFlowKind = flowKind;
        mMode = mode;
        mEventToken = eventToken;
        mOrderId = orderId;
        mOpId = opId;
        mSnapshotsCookie = snapshotsCookie;
        mUseSnapshotsCookie = useSnapshotsCookie;
    }

    public static SnapshotsProcessParams createWithCookie(String eventToken, String opId, String acquireCookie) {
        return new SnapshotsProcessParams(FlowGoBasket.FlowKind.V3, FlowGoBasket.Mode.GENERIC, eventToken, null, opId,
                acquireCookie, true);
    }

    public static SnapshotsProcessParams create(FlowGoBasket.FlowKind flowKind, FlowGoBasket.Mode mode, String eventToken,
                                                String orderId, String opId) {
        return new SnapshotsProcessParams(flowKind, mode, eventToken, orderId, opId, null, false);
    }

    public static SnapshotsProcessParams createForOrder(String eventToken, String orderId) {
        return new SnapshotsProcessParams(FlowGoBasket.FlowKind.V3, FlowGoBasket.Mode.GENERIC, eventToken, orderId, null, null, false);
    }

    public String getEventToken() {
        return mEventToken;
    }

    public FlowGoBasket.FlowKind getFlowKind() {
        return mFlowKind;
    }

    public FlowGoBasket.Mode getMode() {
        return mMode;
    }

    public String getOpId() {
        return mOpId;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSnapshotsCookie() {
        return mSnapshotsCookie;
    }

    /**
     * Returns the flag alone, whatever the cookie string holds. create and createForOrder both set
     * it false and leave the cookie null.
     */
    public boolean isUseSnapshotsCookie() {
        return mUseSnapshotsCookie;
    }

    @NonNull
    @Override
    public String toString() {
        // String fields go through TextUtil.quote and enums through their own toString. The cookie
        // value is part of the output.
        return "<SnapshotsProcessParams" +
                " mFlowKind: " + mFlowKind +
                " mMode: " + mMode +
                " mEventToken: " + TextUtil.quote(mEventToken) +
                " mOrderId: " + TextUtil.quote(mOrderId) +
                " mOpId: " + TextUtil.quote(mOpId) +
                " mSnapshotsCookie: " + TextUtil.quote(mSnapshotsCookie) +
                " mUseSnapshotsCookie: " + mUseSnapshotsCookie +
                ">";
    }
}
