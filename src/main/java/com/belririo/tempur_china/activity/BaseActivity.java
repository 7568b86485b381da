package com.belririo.tempur_china.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belririo.tempur_china.model.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Every screen extends this: it is on EventBus from create to destroy, and screens that answer
 * events override requestData.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void requestData(MessageEvent message) {
    }
}
