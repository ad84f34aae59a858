/*
 * Screen for choosing a power value and a work time, both loaded from stored settings in initView.
 * The SeekBar's progress plus MIN_POWER is the power, and its listener keeps val and the watt
 * label in step. The preset buttons only move the bar, so they update val through that same
 * listener. The toolbar action hands val and the SeekView's time to MainActivity.setPower and
 * closes the screen.
 */
package com.eltaria.vapor.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eltaria.vapor.App;
import com.eltaria.vapor.R;
import com.eltaria.vapor.common.Constants;
import com.eltaria.vapor.widget.SeekView;

public class VaporPowerSettingActivity extends BaseActivity{
    SeekView timeSeek;
    SeekBar seek;
    TextView powerData;
    /**
     * Bar progress runs 0..max and always equals the power minus MIN_POWER.
     */
    int max=Constants.MAX_POWER-Constants.MIN_POWER;
    int val=Constants.MIN_POWER;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_vapor_power_settting);
        initView();
    }
    @Override
    protected void initView() {
        if(toolbar_action!=null){
            toolbar_action.setText(R.string.ok);
            toolbar_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.setPower(val, timeSeek.getCurrent());
                    finish();
                }
            });
        }
        timeSeek=(SeekView)findViewById(R.id.timeSeek);
        seek=(SeekBar)findViewById(R.id.powerSeek);
        powerData=(TextView)findViewById(R.id.powerData);
        seek.setMax(max);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                val=i+Constants.MIN_POWER;
                powerData.setText(val+"W");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // Falls back to MIN_POWER, so with nothing stored the bar starts at progress 0.
        int cur= App.getmKV(this).getInt(Constants.SP_POWER_LIMIT,Constants.MIN_POWER);
        // Moving to another progress first makes the next call a real change, so onProgressChanged
        // runs and fills val and the label even when the stored value maps to the bar's current
        // progress.
        seek.setProgress(cur-Constants.MIN_POWER+10);
        seek.setProgress(cur-Constants.MIN_POWER);
        timeSeek.setCurrent(App.getmKV(this).getInt(Constants.SP_NORMAL_WORK_TIME,5));
    }
    /**
     * Soft is a fixed progress of 20, while normal and hard scale with max and truncate, e.g. a
     * max of 75 gives 37 and 67; plus and minus step by 10, and SeekBar clamps the result to
     * 0..max.
     */
    public void changePwr(View v){
        switch (v.getId()){
            case R.id.normal:
                seek.setProgress((int)(max*0.5));
                break;
            case R.id.soft:
                seek.setProgress(20);
                break;
            case R.id.hard:
                seek.setProgress((int)(max*0.9));
                break;
            case R.id.minus:
                seek.incrementProgressBy(-10);
                break;
            case R.id.plus:
                seek.incrementProgressBy(10);
                break;
        }
    }
}
