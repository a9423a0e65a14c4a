// Stand-in for Play Billing's AcknowledgeParams (the tree's moved copy in package billingapi):
// the token of the purchase to acknowledge.
package billingapi;

public final class AcknowledgeParams {
    private final String purchaseToken;

    private AcknowledgeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public static final class Builder {
        private String purchaseToken;

        private Builder() {
        }

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgeParams build() {
            return new AcknowledgeParams(purchaseToken);
        }
    }
}
