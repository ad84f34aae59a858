/*
 * Labelled slider whose value runs from minVal to maxVal. The bar stores the value minus minVal,
 * and getCurrent adds minVal back. Title, unit and range come from the SeekView XML attributes.
 * The inner listener keeps the label current and forwards each progress change to one optional
 * outside listener.
 */
package com.eltaria.vapor.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.eltaria.vapor.R;

public class SeekView extends RelativeLayout {
    public SeekBar seekBar;
    int maxVal=100;
    int minVal=0;
    int currentVal=0;
    Context ctx;
    TextView showText;
    String unit;
    SeekBar.OnSeekBarChangeListener userCB;
    public SeekView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }
    public SeekView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ctx=context;
        inflate(ctx, R.layout.view_seekbar,this);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SeekView, defStyleAttr, 0);
        // Attributes are read by index in the SeekView styleable (0 title, 1 unit, 2 max, 3 min),
        // and unset ones keep the field defaults.
        maxVal=typedArray.getInt(2,maxVal);
        minVal=typedArray.getInt(3,minVal);
        unit= typedArray.getString(1);
        String title= typedArray.getString(0);
        ((TextView)findViewById(R.id.sTitle)).setText(title);
        showText=(TextView)findViewById(R.id.powerData);
        seekBar=(SeekBar)findViewById(R.id.powerSeek);
        seekBar.setMax(maxVal-minVal);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Holds the raw progress, not the min-adjusted value.
                currentVal=i;
                showText.setText((minVal+i)+unit);
                if(userCB!=null)
                    userCB.onProgressChanged( seekBar, i,  b);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {    }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {    }
        });
    }
    /**
     * The current value is read before minVal changes and kept if still in range, otherwise raised
     * to the new min, e.g. current 3 with a new min of 5 becomes 5, which is progress 0.
     */
    public void setMin(int min){
        int cur=getCurrent();
        minVal=min;
        seekBar.setMax(maxVal-min);
        setCurrent( min<=cur?cur:min);
    }
    /**
     * Takes a value on the min..max scale; SeekBar clamps a progress outside 0..max.
     */
    public void setCurrent(int val){
        // The label is set here too, as an unchanged progress does not call the listener.
        seekBar.setProgress(val-minVal);
        showText.setText(getCurrent()+unit);
    }
    public int getCurrent(){
        return seekBar.getProgress()+minVal;
    }
    /**
     * Only one outside listener is kept: a new call replaces it, and null stops forwarding.
     */
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l){
        userCB=l;
    }
}
