/*
 * Estimates a monthly cost from editable backup parameters by converting them to GB-months and
 * pricing them through a new CostCalculator. Results are computed lazily. Every setter clears
 * isValid, and each cost getter calls update, which rebuilds the calculator only when something
 * has changed since the last computation.
 */
package com.nortetix.safetynet;

import java.io.Serializable;
import java.math.BigDecimal;

class PriceCalculator implements Serializable {
    private static final float  WEEKS_PER_MONTH = 4.33F;
    private static final BigDecimal megsPerGig  = new BigDecimal(1024);
    private static final BigDecimal flatFee     = new BigDecimal(".99");

    private float compressionFactor = .40f;
    private float megabytes = 275f;
    private int   backupsPerWeek = 7 ;
    private int   daysToKeep = 7;

    private boolean isValid;
    private float megabytesStored;
    private CostCalculator costCalculator;


    public BigDecimal getGigabytesStoredPerMonth() {
        update();

        return new BigDecimal(costCalculator.gbMonths);
    }

    public BigDecimal getStorageCost() {
        update();

        // Storage cost is the bill minus the flat fee. With the defaults, 0.752 GB at the first
        // tier's 1.00 rate gives about 1.742 in total, of which 0.752 is storage.
        double vat = costCalculator.getBillingAmount();
        double amazon = vat - 0.99f;
        return new BigDecimal(amazon);
    }

    public BigDecimal getTotalCost() {
        update();
        return new BigDecimal(costCalculator.getBillingAmount());
    }

    private void update() {
        if(!isValid) {
            // The default inputs give 275 MB × 7 days × 0.40 = 770 MB kept; divided by 1024, that
            // is about 0.752 GB-months.
            megabytesStored = megabytes * daysToKeep * compressionFactor;

            // A new calculator on each recomputation keeps gbMonths from adding up across edits,
            // since the next line uses +=.
            costCalculator = new CostCalculator("notUsed");
            costCalculator.gbMonths += megabytesStored / 1024f;

            isValid = true;
        }
    }

    /**
     * This is a constant, so it needs no call to update.
     */
    public BigDecimal getFlatFee() {
        return flatFee;
    }


    public float getCompressionFactor() {
        return compressionFactor;
    }

    public void setCompressionFactor(float compressionFactor) {
        isValid = false;
        this.compressionFactor = compressionFactor;
    }

    public float getMegabytes() {
        return megabytes;
    }

    public void setMegabytes(float megabytes) {
        isValid = false;
        this.megabytes = megabytes;
    }

    public int getBackupsPerWeek() {
        return backupsPerWeek;
    }

    public void setBackupsPerWeek(int backupsPerWeek) {
        isValid = false;
        this.backupsPerWeek = backupsPerWeek;
    }

    public int getDaysToKeep() {
        return daysToKeep;
    }

    public void setDaysToKeep(int daysToKeep) {
        isValid = false;
        this.daysToKeep = daysToKeep;
    }
}
