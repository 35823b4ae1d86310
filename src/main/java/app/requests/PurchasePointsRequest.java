package app.requests;

/**
 * The reply to points bought in the store: the balance after the purchase, in the shape of
 * {@link BalanceRequest}.
 */
public class PurchasePointsRequest extends BalanceRequest {
}
