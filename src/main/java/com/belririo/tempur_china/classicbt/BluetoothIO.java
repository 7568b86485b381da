/*
 * Reads and writes raw bytes over the connection's socket streams, which are held in static fields
 * and so shared by every instance. The constructor takes the streams of whatever socket is open at
 * that moment. read polls without blocking and paces its caller with a delay that adapts to
 * traffic. write reconnects through BluetoothConnection whenever a stream is missing or a write
 * fails.
 */
package com.belririo.tempur_china.classicbt;

import android.bluetooth.BluetoothSocket;

import com.apkfuns.logutils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bluetooth Input und OutputStreams.
 * <p>
 * In diesen Klasse werden die InputStreams und OutputStreams angelegt und gehalten.
 */
public class BluetoothIO {
    private static final String TAG = "BLUETOOTH_IO";
    /**
     * Milliseconds slept after each read; it stays between 5 and 200, starting at 10.
     */
    protected int readDelay = 10;
    /**
     * Reference to BluetoothConnection
     */
    private BluetoothConnection lastBtConnection;
    private static InputStream BtInputStream;
    private static OutputStream BtOutputStream;

    public BluetoothIO(BluetoothConnection lastBT) {
        lastBtConnection = lastBT;
        // Locks the connection object, the same monitor its synchronized methods use, so the
        // socket cannot change while the streams are fetched.
        synchronized (lastBtConnection) {
            BluetoothSocket socket = lastBtConnection.getSocket();
            if (socket != null) {
                try {
                    BtInputStream = socket.getInputStream();
                    BtOutputStream = socket.getOutputStream();
                } catch (IOException e) {
                    LogUtils.e("I/O: No Input/Output Stream");
                }
            } else {
                BtInputStream = null;
                BtOutputStream = null;
            }
        }
    }

    /**
     * Returns how many bytes were copied to the start of outBuf, or 0 when nothing is available,
     * there is no stream, or an error occurs. It reads only the number of bytes that are already
     * available, capped at outBuf's length. For example, with 5 bytes waiting and a 1-byte buffer,
     * it reads 1.
     */
    public int read(byte[] outBuf) {
        int count = 0;
        synchronized (lastBtConnection) {
            try {
                if (BtInputStream != null) {
                    int avail = BtInputStream.available();
                    if (avail > outBuf.length)
                        avail = outBuf.length;
                    if (avail > 0)
                        count = BtInputStream.read(outBuf, 0, avail);
                } else {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                }
            } catch (IOException e) {
                LogUtils.e("I/O: Cannot read Buffer - " + e.getMessage());
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e1) {
                }
            } catch (Exception e) {
                LogUtils.e("unknown Exception: Cannot read Buffer - " + e.getMessage());
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e1) {
                }
            }
        }

        //dynamicDelay
        if (count == 0) {
            // Each empty poll lengthens the wait by 1 ms, up to 200; from 10, three empty polls
            // give 13 ms.
            readDelay++;
            if (readDelay > 200)
                readDelay = 200;
            try {
                Thread.sleep(readDelay);
            } catch (InterruptedException e2) {
            }

        } else {
            // Each poll with data shortens the wait by 5 ms, down to 5, and caps it at 100; after
            // a long idle at 200, one read drops it to 100, not 195.
            readDelay -= 5;
            if (readDelay < 5)
                readDelay = 5;
            if (readDelay > 100) {
                readDelay = 100;
            }
        }
        return count;
    }

    /**
     * Sends the whole array. After a failure the buffer is not sent again; instead the streams are
     * dropped and a reconnect is tried.
     */
    public void write(byte[] outBuf) {
        synchronized (lastBtConnection) {
            try {
                if (BtOutputStream != null) {
                    BtOutputStream.write(outBuf);
                }
            } catch (IOException e) {
                LogUtils.e("I/O: Cannot write Bytes - trying to reconnect... - " + e.getMessage());
                BtInputStream = null;
                BtOutputStream = null;
            }
            if (BtOutputStream == null || BtInputStream == null) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                // The lock on this same object is already held, and Java locks are reentrant, so
                // the synchronized reConnect can run here.
                BluetoothSocket sock = lastBtConnection.reConnect();
                if (sock != null) {
                    try {
                        BtInputStream = sock.getInputStream();
                        BtOutputStream = sock.getOutputStream();
                    } catch (Exception e1) {
                        BtInputStream = null;
                        BtOutputStream = null;
                    }
                }
            }
        }
    }

    public void closeConnection(){
        lastBtConnection.getClose();
    }

}
