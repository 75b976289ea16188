/*
 * Describes one regulation as fixed frequency bounds, power bounds, a description and an optional
 * list of allowed frequencies copied when it is built. Power pairs a value with an include flag
 * and formats it for display.
 */
package com.honeywell.rfidservice;

import java.util.ArrayList;
import java.util.List;

/**
 * The information of a regulation
 *
 */
public class Regulatory {
    private final int minFrequency;
    private final int maxFrequency;
    private final Power minPower;
    private final Power maxPower;
    private final String description;

    private final List<Integer> frequencyList = new ArrayList<>();

    public static class Power {
        /**
         * Sentinel powerValue meaning no power is given; toString then prints "Not defined".
         */
        public static final int NOT_DEFINED = -1;

        private final int powerValue;
        private final boolean includeValue;

        public Power(int power, boolean include) {
            powerValue = power;
            includeValue = include;
        }

        public int getPowerValue() {
            return powerValue;
        }

        public boolean isIncludeValue() {
            return includeValue;
        }

        @Override
        public String toString() {
            // For example, value 30 with include true gives "30(Include 30)", and with include
            // false just "30"; the include flag is never shown for NOT_DEFINED.
            String s;
            if (NOT_DEFINED != powerValue) {
                s = String.valueOf(powerValue);
                if(includeValue)
                    s = s + "(Include " + powerValue + ")";
            } else {
                s = "Not defined";
            }

            return  s;
        }
    }

    /**
     * the available frequency list
     */
    public List<Integer> getFrequencyList() {
        // Returns the internal list itself, so changes made through it alter this regulation.
        return frequencyList;
    }

    /**
     * The regulatory description string
     */
    public String getDescription() {
        return description;
    }

    /**
     * The maximum frequency.
     */
    public int getMaxFrequency() {
        return maxFrequency;
    }

    /**
     * The maximum power.
     */
    public Power getMaxPower() {
        return maxPower;
    }

    /**
     * The minimum frequency.
     */
    public int getMinFrequency() {
        return minFrequency;
    }

    /**
     * The minimum power.
     */
    public Power getMinPower() {
        return minPower;
    }

    /**
     * Whether the regulatory has a frequency list
     */
    public boolean supportFrequencyList() {
        // False when the constructor received an empty list.
        return !frequencyList.isEmpty();
    }

    public Regulatory(int min, int max, Power minPower, Power maxPower, String desc, List<Integer> freqList) {
        this.minFrequency = min;
        this.maxFrequency = max;
        this.minPower = minPower;
        this.maxPower = maxPower;
        this.description = desc;
        // Elements are copied into this object's own list, so later changes to freqList do not
        // affect it; a null freqList throws NullPointerException.
        this.frequencyList.addAll(freqList);
    }

}
