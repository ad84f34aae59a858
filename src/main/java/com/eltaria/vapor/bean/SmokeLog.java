package com.eltaria.vapor.bean;

/**
 * One puff as the device logs it; stored as Gson JSON. time is epoch milliseconds, and logs sort
 * by it.
 */
public class SmokeLog implements Comparable<SmokeLog> {
    public long time;
    public int temp;
    public int power;
    public int outputMode;
    public float atomizer;
    public int seconds;

    @Override
    public int compareTo(SmokeLog another) {
        return Long.compare(time, another.time);
    }
}
