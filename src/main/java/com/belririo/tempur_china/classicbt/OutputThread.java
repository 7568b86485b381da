package com.belririo.tempur_china.classicbt;

import com.apkfuns.logutils.LogUtils;

/**
 * Klasse OutputThread.
 * <p>
 * Diese Klasse erzeugt den OutputStream mit Befehlen.
 */
public class OutputThread implements Runnable {
    private static final String TAG = "OutputThread";
    private int prescaler;
    private FurniBusProtocol FBP;  //all Command and buildup byte arrays for Furnibus.
    private volatile boolean running;
    private BluetoothIO bIO;
    private volatile int keyCode;
    private volatile boolean override = false;
    private int overrideIndex;
    private int[] overrideKeys;
    private int iteration;
    private int timer;

    public OutputThread(BluetoothIO io, FurniBusProtocol FBP) {
        bIO = io;
        this.FBP = FBP;
        running = true;
    }

    /**
     * Keybuffer wechseln.
     *
     * @param value neue Tastencode
     */
    public void changeKeybuffer(int value) {
        this.keyCode = value;
    }

    /**
     * Keybuffer einen Schlüssel hinzufügen.
     *
     * @param value welche Taste
     */
    public void addKey(int value) {
        // keyCode is a bit mask, so each key sets or clears its own bits.
        keyCode = keyCode | value;
    }

    /**
     * Keybuffer einen Schlüssel entfernen.
     *
     * @param value welche Taste
     */
    public void removeKey(int value) {
        keyCode = keyCode & ~value;
    }

    public void stopThread() {
        running = false;
    }

    /**
     * Each code is sent 4 times and then zero 6 times, after which normal sending resumes.
     */
    public void simulateKeyCode(int[] codes) {
        // A new simulation starts from its first code, even when an earlier one is still running.
        overrideIndex = 0;
        iteration = 0;
        overrideKeys = codes;
        override = true;
    }

    /**
     * Endlosschleife des Threads.
     * <p>
     * Diese Methode wird solange ausgeführt, wie der Thread lebt.
     */
    @Override
    public void run() {
        prescaler = 0;
        overrideIndex = 0;
        iteration = 0;

        while (running) {
            try {
                // Each pass takes at least 100 ms, so at most one packet is sent per pass.
                Thread.sleep(100);    // Abfrageintervall
            } catch (InterruptedException e) {
            }
            if (!override) {
                runNormal();
            } else {
                runOverride();
            }
        }
        // The connection is closed once stopThread ends the loop.
        bIO.closeConnection();
    }

    public void runNormal() {
        // Held keys are sent every pass. After release, timer keeps prescaler at 0, so zero is
        // sent every pass for 100 passes (about 10 s) and afterwards every 20 passes (about 2 s).
        if ((keyCode != 0)) {
            byte[] movementAsByte = FBP.buildBluetoothPackage(keyCode);
            bIO.write(movementAsByte);
            timer = 100;
        } else {
            if (timer > 0) {
                prescaler = 0;
                timer--;
            }
            //prescaler for rest (no key pressed)
            if (prescaler == 0) {
                byte[] movementAsByte = FBP.buildBluetoothPackage(0);
                bIO.write(movementAsByte);
                LogUtils.i("normal: send 0");
                prescaler = 20;
            }
            prescaler--;
        }
    }

    public void runOverride() {
        // send each simulated key 4 times, then 0 six times
        if (iteration < 10) {
            if (iteration < 4) {
                LogUtils.i("send " + overrideKeys[overrideIndex] + " " + overrideIndex);
                bIO.write(FBP.buildBluetoothPackage(overrideKeys[overrideIndex]));
                iteration++;
            } else if (iteration < 10) {
                LogUtils.i("send 0");
                bIO.write(FBP.buildBluetoothPackage(0));
                iteration++;
            }
        } else {
            overrideIndex++;
            iteration = 0;
        }
        // After the last code, timer = 100 makes runNormal send zero every pass for about 10 s.
        if (overrideIndex >= overrideKeys.length) {
            override = false;
            overrideIndex = 0;
            iteration = 0;
            timer = 100;
        }
    }

}
