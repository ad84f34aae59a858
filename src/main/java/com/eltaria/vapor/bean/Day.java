/*
 * Holds a day's millisecond timestamp and puff count, which DayAdapter renders as one row.
 */
package com.eltaria.vapor.bean;

public class Day {
    public long time;
    public int puffs;

    @Override
    public String toString() {
        return "Day{" +
                "time=" + time +
                ", puffs=" + puffs +
                '}';
    }
}
