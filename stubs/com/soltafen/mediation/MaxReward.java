/* Stand-in for the mediation host SDK, the program that loads this plug-in: only what the adapter uses. */

package com.soltafen.mediation;

public class MaxReward {

    private final String label;
    private final int amount;

    public MaxReward(String label, int amount) {
        this.label = label;
        this.amount = amount;
    }

    @Override
    public String toString() {
        return amount + " " + label;
    }
}
