/*
 * Plain data holder for one timestamped reading of voltage and power plus an integer period; the
 * four-argument constructor maps vol, per and period to voltage, power and period.
 */
package com.eltaria.vapor.bean;

public class Record {

    //当前时间
    public long time;
    //当前电压
    public float voltage;
    //电池电量
    public float power;
    //设置的电池电量
    public int period;

    /**
     * Leaves every field zero, to be filled in field by field.
     */
    public Record() {

    }

    public Record(long time, float vol, float per, int period) {
        this.time = time;
        this.voltage = vol;
        this.power = per;
        this.period = period;
    }

    @Override
    public String toString() {
        return "Record{" +
                "time=" + time +
                ", voltage=" + voltage +
                ", power=" + power +
                ", period=" + period +
                '}';
    }
}
