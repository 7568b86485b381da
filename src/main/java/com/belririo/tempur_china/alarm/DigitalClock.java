/*
 * A LinearLayout that finds its time text child once inflation is done. updateTime writes into
 * that child the time formatted by Alarms.formatTime, which follows the device's 12- or 24-hour
 * setting.
 */
package com.belririo.tempur_china.alarm;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belririo.tempur_china.R;

import java.util.Calendar;

/**
 * The clock of an alarm row: a time, with the row's days of week beneath it.
 */
public class DigitalClock extends LinearLayout {
    private TextView mTimeDisplay;
    private boolean mLive = true;

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only after inflation, so calling updateTime or setTypeface before this
        // point finds no view.
        mTimeDisplay = findViewById(R.id.timeDisplay);
    }

    public void updateTime(Calendar c) {
        mTimeDisplay.setText(Alarms.formatTime(getContext(), c));
    }

    public void setTypeface(Typeface typeface) {
        mTimeDisplay.setTypeface(typeface);
    }

    public void setLive(boolean live) {
        mLive = live;
    }
}
