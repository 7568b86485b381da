/*
 * Polls the protocol in a loop until stopThread is called, passing the status to MainActivity on
 * every pass. When a poll yields no complete, valid packet, the previously stored status,
 * initially -1, is passed again.
 */
package com.belririo.tempur_china.classicbt;

import com.belririo.tempur_china.activity.MainActivity;

/**
 * Klasse InputThread
 * <p>
 * Diese Klasse liest fortlaufend den LED-Status ein und meldet ihn an die Activity.
 */
public class InputThread implements Runnable {
    private static final String TAG = "InputThread";
    private FurniBusProtocol FBP;
    private MainActivity owner;
    private volatile boolean running;

    public InputThread(FurniBusProtocol FBP, MainActivity owner) {
        this.FBP = FBP;
        this.owner = owner;
        running = true;
    }

    public void stopThread() {
        running = false;
    }

    @Override
    public void run() {
        while (running) {

            FBP.getLednumberAndStatus();
            FBP.getLedCode();
            int actualStatus = FBP.getStatus();

            // The status is narrowed to a byte, so -1 arrives as (byte) 0xFF.
            owner.updateLedStatus((byte) actualStatus);
        }

    }


}
