/*
 * Accumulates one bucket's storage and upload usage plus itemized actual charges, and turns the
 * stored GB-months into a monthly bill made of a flat fee and tiered per-gigabyte rates. Other
 * classes in the package write gbMonths and gbUpload directly. recordActualCost keeps a running
 * total and a per-description breakdown in step with each other. The customer id is the last
 * dot-separated segment of the bucket name.
 */
package com.nortetix.safetynet;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class CostCalculator implements Serializable {
    @NotNull private final String bucketName;
    double gbMonths = 0;
    double gbUpload = 0;
    double actualCost = 0;
    private final Map<String, Double> descriptionsToCost = new HashMap<>();
    private ChargeStatus chargeStatus;

    CostCalculator(@NotNull final String bucketName) {
        this.bucketName = bucketName;
    }

    /**
     * Walks the tiers in order and bills each tier's gigabyte allowance at that tier's rate until
     * usage runs out; the last row's huge allowance catches everything above 500 GB. Example: 150
     * GB-months bills 10×1.00 + 90×0.25 + 50×0.10 = 37.50, and the 0.99 flat fee makes it 38.49.
     * Zero usage breaks out on the first tier and returns just 0.99.
     */
    double getBillingAmount() {
        double monthlyCost = 0.99;
        double usage = this.gbMonths;
        double storageCost = 0;
        double[][] userDefinition = {
                {    10,   1.0   }, //    10GB $1.00/GB/month
                {    90,  .25    }, //   100GB $.25/GB/month
                {   400,  .10    }, //   500GB $.10/GB/month
                {Integer.MAX_VALUE,   .05        }, //   Above 500 GB: $.05/GB/month
        };

        for (double[] userDef : userDefinition) {
            double totalToBill = userDef[0];
            double pricePerGb = userDef[1];
            double amountToBill = Math.min(usage, totalToBill);
            storageCost += amountToBill * pricePerGb;
            usage -= amountToBill;
            if (usage <= 0){ break; }
        }
        return monthlyCost + storageCost;
    }

    void recordActualCost(final double actualCost, final String description){
        this.actualCost += actualCost;
        // Seeds an unseen description with 0.0 so the put below adds to the existing sum, which
        // lets repeated descriptions accumulate instead of overwriting each other.
        Double previousCost = this.descriptionsToCost.computeIfAbsent(description, (key) -> 0.0);
        this.descriptionsToCost.put(description, previousCost + actualCost);
    }

    @NotNull
    public String getCustomerId() {
        // Takes the text after the last dot, so "x.y.42" yields "42". A name with no dot yields
        // the whole name, because lastIndexOf returns -1 and the substring starts at 0.
        final String customerId = bucketName.substring(bucketName.lastIndexOf('.') + 1);
        return customerId;
    }

    public double getGbMonths() {
        return gbMonths;
    }

    public double getGbUpload() {
        return gbUpload;
    }

    public double getActualCost() {
        return actualCost;
    }

    public String getActualCostDescription(){
        return descriptionsToCost.toString();
    }

    @Override
    public String toString() {
        return "CostCalculator{" +
                "customerId=" + getCustomerId() +
                ", monthlyCost=" + getBillingAmount() +
                ", gbMonths=" + gbMonths +
                ", gbUpload=" + gbUpload +
                ", actualCost=" + actualCost +
                ", costDescriptions=" + descriptionsToCost +
                '}';
    }

    public void setChargeStatus(final ChargeStatus chargeStatus) {
        this.chargeStatus = chargeStatus;
    }

    public ChargeStatus getChargeStatus() {
        return chargeStatus;
    }
}
