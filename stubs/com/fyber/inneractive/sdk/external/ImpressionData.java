// Stand-in for Digital Turbine (Fyber Marketplace): what an impression earned.
package com.fyber.inneractive.sdk.external;

public class ImpressionData {
    private final Pricing pricing;

    public ImpressionData(double value) {
        pricing = new Pricing(value);
    }

    public Pricing getPricing() {
        return pricing;
    }

    public static class Pricing {
        private final double value;

        Pricing(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }

        public String getCurrency() {
            // This stub always returns this fixed value; the real SDK reports the impression's own
            // currency.
            return "USD";
        }
    }

    @Override
    public String toString() {
        return "ImpressionData(" + pricing.value + ")";
    }
}
