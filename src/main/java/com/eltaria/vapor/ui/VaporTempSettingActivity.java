/*
 * Screen for choosing a temperature, power and work time for one coil type, which arrives in the
 * Intent under VAPOR_TYPE. The temperature bar's progress is the offset from MIN_TEMP_CENTIGRADE.
 * Its listener turns that offset into val, converted to Fahrenheit when the stored unit says so,
 * and into the label. initView picks the type's three setting keys and loads them into the
 * controls. The toolbar action sends val, the type, the power and the time to
 * MainActivity.setTemp.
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

public class VaporTempSettingActivity extends BaseActivity{
    int val=Constants.MIN_TEMP_CENTIGRADE;
    int max=Constants.MAX_TEMP_CENTIGRADE-Constants.MIN_TEMP_CENTIGRADE;
    SeekView timeSeek;
    SeekView powerSeek;
    SeekBar seek;
    TextView tempData;
    int pType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before initView, which uses it both to pick the setting keys and to send with the
        // result; a missing extra means MODEL_TYPE_NI_200.
        pType=getIntent().getIntExtra(Constants.VAPOR_TYPE,Constants.MODEL_TYPE_NI_200);
        setContentView(R.layout.act_vapor_temp_settting);
        initView();
    }
    @Override
    protected void initView() {
        if(toolbar_action!=null){
            toolbar_action.setText(R.string.ok);
            toolbar_action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MainActivity.setTemp(val,pType,powerSeek.getCurrent(),timeSeek.getCurrent());
                    finish();
                }
            });
        }
        // The unit is read once and captured by the listener, so it stays fixed for as long as
        // this screen lives.
        final int tempType= App.getmKV(this).getInt(Constants.SP_TEMP_UNIT,Constants.RECORD_TYPE_F);
        seek=(SeekBar)findViewById(R.id.tempSeek);
        timeSeek=(SeekView)findViewById(R.id.timeSeek);
        powerSeek=(SeekView)findViewById(R.id.powerSeeker);
        tempData=(TextView)findViewById(R.id.tempData);
        seek.setMax(max);
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // val ends up in the display unit, so in Fahrenheit mode the OK button sends a
                // Fahrenheit value, not a value on the bar's centigrade scale.
                val=i+Constants.MIN_TEMP_CENTIGRADE;
                if(tempType==Constants.RECORD_TYPE_F)
                val=App.cent2F(val);
                tempData.setText(""+val+((tempType==Constants.RECORD_TYPE_F)?"F":"℃"));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        // The TI keys are the fallback, so any type other than NI_200 and SS uses them.
        String tTypeStr=Constants.SP_TI_TEMP_LIMIT;
        String tPowerStr=Constants.SP_TI_POWER_LIMIT;
        String tTimeStr=Constants.SP_TI_WORK_TIME;
        if(pType==Constants.MODEL_TYPE_NI_200){
            tTypeStr=Constants.SP_NI_TEMP_LIMIT;
            tPowerStr=Constants.SP_NI_POWER_LIMIT;
            tTimeStr=Constants.SP_NI_WORK_TIME;
        }
        else if(pType==Constants.MODEL_TYPE_SS){
            tTypeStr=Constants.SP_SS_TEMP_LIMIT;
            tPowerStr=Constants.SP_SS_POWER_LIMIT;
            tTimeStr=Constants.SP_SS_WORK_TIME;
        }
        int cur= App.getmKV(this).getInt(tTypeStr,Constants.MIN_TEMP_CENTIGRADE);
        // The stored limit is read as centigrade and turned into a progress offset.
        cur-=Constants.MIN_TEMP_CENTIGRADE;
        // Setting a distant progress first forces the second call to count as a change, so the
        // listener fills val and the label even when the offset equals the current progress.
        seek.setProgress(cur+3000);
        seek.setProgress(cur);
        powerSeek.setCurrent(App.getmKV(this).getInt(tPowerStr,Constants.VAPOR_DEFAULT_POWER));
        timeSeek.setCurrent(App.getmKV(this).getInt(tTimeStr,5));
    }
    /**
     * Soft is progress 20, while normal and hard are half and nine tenths of max, truncated; plus
     * and minus move 10 progress steps, that is 10 centigrade degrees, and the bar clamps the
     * result.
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
