/*
 * Keeps the settings and screen state the activities and fragments share, as plain fields on the
 * Application object that screens reach through the getters and setters. Values live only as long
 * as the process, since nothing here writes them to storage. One field carries a sentinel: a
 * current alarm id of -1 tells the alarm editor to start a new alarm rather than load a stored
 * one.
 */
package com.belririo.tempur_china;

import android.app.Application;

import com.belririo.tempur_china.activity.MainActivity;

/**
 * Application state shared by the screens: the settings loaded by MainActivity, the page shown,
 * the player state and the alarm being edited.
 */
public class App extends Application {
    private int designation;
    private boolean feedBack;
    private boolean autoConnect;
    private boolean fahrenheit;
    private int duration;
    private float volume;
    /**
     * Name of the page to show until a screen stores another one.
     */
    private String viewSelection = "remote";
    /**
     * Set from outside; this object only holds the reference it is given.
     */
    private MainActivity mainActivity;
    private boolean ble;
    private boolean broadcast;
    private long curKey;
    private int musicIndex;
    private boolean musicPlaying;
    /**
     * -1 makes AlarmSettingsFragment build a new Alarm, and any other value is looked up in the
     * alarm store. Set it before opening the editor.
     */
    private int curAlarmId = -1;

    public int getDesignation() {
        return designation;
    }

    public void setDesignation(int designation) {
        this.designation = designation;
    }

    public boolean isFeedBack() {
        return feedBack;
    }

    public void setFeedBack(boolean feedBack) {
        this.feedBack = feedBack;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    public void setFahrenheit(boolean fahrenheit) {
        this.fahrenheit = fahrenheit;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public String getViewSelection() {
        return viewSelection;
    }

    public void setViewSelection(String viewSelection) {
        this.viewSelection = viewSelection;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public boolean isBle() {
        return ble;
    }

    public void setBle(boolean ble) {
        this.ble = ble;
    }

    public boolean isBroadcast() {
        return broadcast;
    }

    public void setBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    public long getCurKey() {
        return curKey;
    }

    public int getMusicIndex() {
        return musicIndex;
    }

    public void setMusicIndex(int musicIndex) {
        this.musicIndex = musicIndex;
    }

    public boolean isMusicPlaying() {
        return musicPlaying;
    }

    public void setMusicPlaying(boolean musicPlaying) {
        this.musicPlaying = musicPlaying;
    }

    public int getCurAlarmId() {
        return curAlarmId;
    }

    /**
     * The editor reads this once, when its view is created, so a change made after that does not
     * reach an editor already on screen.
     */
    public void setCurAlarmId(int curAlarmId) {
        this.curAlarmId = curAlarmId;
    }
}
