/*
 * Controls sleep sounds through a duration bar that snaps to four steps, a volume bar, and play,
 * previous and next buttons over a fixed list of five Melody entries. The values live on the App
 * object: the bars write to it while they move and persist to SPUtils when a drag ends. The actual
 * playback is driven by posting numbered MessageEvents on the default EventBus. requestData
 * handles type 12 by refreshing the title and the play/stop background from App's music index and
 * the event code.
 */
package com.belririo.tempur_china.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.apkfuns.logutils.LogUtils;
import com.belririo.tempur_china.App;
import com.belririo.tempur_china.R;
import com.belririo.tempur_china.activity.MainActivity;
import com.belririo.tempur_china.model.Melody;
import com.belririo.tempur_china.model.MessageEvent;
import com.belririo.tempur_china.util.SPUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SleepFragment  extends BaseFragment {
    public static final String TAG = "SleepFragment";
    private SeekBar timeBar;
    private SeekBar volumeBar;
    private Button btnPlay;
    private ImageButton btnPre;
    private ImageButton btnNext;
    private LinearLayout linearLayoutPlay;
    private MainActivity mainActivity;
    App globalVariables;
    private List<Melody> mItems;
    /**
     * Index into mItems, kept within 0 to 4 by the wrap-around in the buttons and mirrored to
     * App's music index.
     */
    private int mIndex;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mview = inflater.inflate(R.layout.fragment_sleep, container, false);
        timeBar = (SeekBar) mview.findViewById(R.id.timeBar);
        volumeBar = (SeekBar) mview.findViewById(R.id.volumeBar);
        btnPlay = (Button) mview.findViewById(R.id.btnPlay);
        btnPre=(ImageButton)mview.findViewById(R.id.btnPre);
        btnNext=(ImageButton)mview.findViewById(R.id.btnNext);
        linearLayoutPlay=(LinearLayout) mview.findViewById(R.id.linearLayoutPlay);

        globalVariables = (App) getActivity().getApplication();
        // Maps minutes to a bar position: 30→0, 60→10, 90→20, 120→30. Integer division means a
        // value such as 45 also gives 0.
        timeBar.setProgress((globalVariables.getDuration()/30-1)*10);
        // The volume is stored as a 0.x float, so 0.7 becomes progress 7.
        volumeBar.setProgress((int) (globalVariables.getVolume() * 10));

        // The list order fixes indices 0 to 4, and App's music index selects from them.
        mItems=new ArrayList<>();
        mItems.add(new Melody(R.raw.rolling_thunder,"惊雷滚滚"));
        mItems.add(new Melody(R.raw.birds_forrest,"林中鸟鸣"));
        mItems.add(new Melody(R.raw.ocean_sea_beach_ambience_with_seaguls,"碧海蓝天"));
        mItems.add(new Melody(R.raw.rain,"大雨滂沱"));
        mItems.add(new Melody(R.raw.white_noise,"白噪滋滋"));
        return mview;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        SeekBarChangeListener seekBarChangeListener=new SeekBarChangeListener();
        timeBar.setOnSeekBarChangeListener(seekBarChangeListener);
        volumeBar.setOnSeekBarChangeListener(seekBarChangeListener);
        btnPlay.setOnClickListener(clickListener);
        btnPre.setOnClickListener(clickListener);
        btnNext.setOnClickListener(clickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        timeBar.setProgress((globalVariables.getDuration()/ 30 - 1) * 10);
        volumeBar.setProgress((int) (globalVariables.getVolume() * 10));
        LogUtils.e("+++index"+globalVariables.getMusicIndex()+"isPlaying"+globalVariables.isMusicPlaying());
        mIndex = globalVariables.getMusicIndex();
        // App's music index must lie within 0 to 4, or get() throws here.
        btnPlay.setText(mItems.get(mIndex).getName());
        EventBus.getDefault().post(new MessageEvent(10,0,""));
    }

    class SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener{

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            switch (seekBar.getId()){
                case R.id.timeBar:
                    int durationValue=30;
                    // Snaps the bar to the nearest step: progress 0–4→0 (30), 5–14→10 (60),
                    // 15–24→20 (90), and any higher value→30 (120). The nested setProgress
                    // re-enters this method with the snapped value, which falls in the same
                    // bucket, so the bar settles.
                    if (progress >= 0 && progress < 5) {
                        timeBar.setProgress(0);
                    } else if (progress >= 5 && progress < 15) {
                        timeBar.setProgress(10);
                        durationValue=60;
                    } else if (progress >= 15 && progress < 25) {
                        timeBar.setProgress(20);
                        durationValue=90;
                    } else {
                        timeBar.setProgress(30);
                        durationValue=120;
                    }
                    globalVariables.setDuration(durationValue);
                    break;
                case R.id.volumeBar:
                    // Progress 7 gives volume 0.7. An event of type 11 is posted on every change,
                    // not only when the drag ends.
                    globalVariables.setVolume((float)(progress/10.0));
                    EventBus.getDefault().post(new MessageEvent(11,0,""));
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Values are persisted only when a drag ends, so intermediate positions are kept in
            // App but never saved.
            SPUtils.put(getContext(),"cur_duration",globalVariables.getDuration());
            SPUtils.put(getContext(),"cur_volume",globalVariables.getVolume());
        }
    }

    View.OnClickListener clickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.btnPlay:
                    EventBus.getDefault().post(new MessageEvent(9,0,""));
                    break;
                case R.id.btnPre:
                    // Stepping back from index 0 wraps to the last item, 4.
                    mIndex--;
                    if (mIndex < 0) {
                        mIndex = mItems.size() - 1;
                    }
                    globalVariables.setMusicIndex(mIndex);
                    EventBus.getDefault().post(new MessageEvent(8,0,""));
                    break;
                case R.id.btnNext:
                    // Stepping forward from the last index wraps to 0.
                    mIndex++;
                    if (mIndex >= mItems.size()) {
                        mIndex = 0;
                    }
                    globalVariables.setMusicIndex(mIndex);
                    EventBus.getDefault().post(new MessageEvent(7,0,""));

                    break;
            }

        }
    };
    /**
     * Receives MessageEvents on the main thread. Only type 12 is handled, and any exception, such
     * as an out-of-range index, is caught and printed.
     */
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void requestData(MessageEvent event) {
        try {
            switch (event.getEventType()){
                case 12:
                    mIndex = globalVariables.getMusicIndex();
                    btnPlay.setText(mItems.get(mIndex).getName());
                    // Code 0 selects the btn_play background; any other code selects btn_stop.
                    linearLayoutPlay.setBackgroundResource(event.getCode()==0 ? R.drawable.btn_play:R.drawable.btn_stop);
                break;

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
