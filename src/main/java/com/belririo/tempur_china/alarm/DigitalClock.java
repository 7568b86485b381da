package com.belririo.tempur_china.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belririo.tempur_china.R;

import java.util.Calendar;

/**
 * The clock of an alarm row: a time, with the row's days of week beneath it. While live it
 * follows the current time.
 */
public class DigitalClock extends LinearLayout {
    private TextView mTimeDisplay;
    private boolean mLive = true;

    private final BroadcastReceiver mTimeTick = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTime(Calendar.getInstance());
        }
    };

    public DigitalClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mTimeDisplay = findViewById(R.id.timeDisplay);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mLive) {
            getContext().registerReceiver(mTimeTick, new IntentFilter(Intent.ACTION_TIME_TICK));
            updateTime(Calendar.getInstance());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mLive) {
            getContext().unregisterReceiver(mTimeTick);
        }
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
