/*
 * Registers each page on the default EventBus in onCreate and unregisters it in onDestroy, so
 * events arrive for the page's whole life, on the main thread. A page reacts by overriding
 * requestData.
 */
package com.belririo.tempur_china.activity.fragment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belririo.tempur_china.model.MessageEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Pages that answer EventBus events extend this: registered from create to destroy.
 */
public class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void requestData(MessageEvent message) {
    }
}
