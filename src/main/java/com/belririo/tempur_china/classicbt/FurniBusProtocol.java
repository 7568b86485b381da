package com.belririo.tempur_china.classicbt;

/**
 * Buskommandos.
 * <p>
 * Die grundlegenden Kommandos werden in diesem Klasse verwaltet. Es werden Packete geschnürt
 * und ausgeführt.
 */
public class FurniBusProtocol {
    private static final byte addr = (byte) 0xe0;
    private static final byte command = (byte) 0xfe;
    private static final byte subcommand = (byte) 0x16;
    private int status = -1;
    private int ledCode = 0;
    private byte size;
    private BluetoothIO bIO;
    /**
     * The header byte and the bytes received so far of a packet that has not fully arrived; the
     * next call goes on filling it instead of reading a new header.
     */
    private byte[] outBuf = new byte[1];
    private byte[] pending;
    private int pendingLen;

    public FurniBusProtocol(BluetoothIO io) {
        bIO = io;
    }


    /**
     * The packet is 8 bytes: header, command, subcommand, movement code big-endian in bytes 3 to
     * 6, and the checksum last.
     */
    public byte[] buildBluetoothPackage(int movementCode) {
        byte[] buffer = new byte[8];
        size = 4;
        // With these constants 224 + 5 is at least 128, so the else branch applies: 0xE0 + 5 gives
        // 0xE5. Its low nibble 5 is the payload length that getLednumberAndStatus reads.
        if (((addr & 0xff) + size + 1) < 128)
            buffer[0] = (byte) (addr + size + 1 - 256);
        else
            buffer[0] = (byte) (addr + size + 1);

        buffer[1] = command;
        buffer[2] = subcommand;
        buffer[3] = (byte) (movementCode >>> 24);
        buffer[4] = (byte) (movementCode >>> 16);
        buffer[5] = (byte) (movementCode >>> 8);
        buffer[6] = (byte) (movementCode);
        buffer[7] = (byte) (calcChecksum(buffer));
        return buffer;
    }

    /**
     * The result is the ones' complement of the signed sum of every byte except the last, which is
     * reserved for the checksum. Callers keep only the low byte.
     */
    public int calcChecksum(byte[] buf) {
        int sum = 0;
        for (int i = 0; i < buf.length - 1; i++) {
            sum = sum + buf[i];
        }
        return ~sum;
    }

    /**
     * The buffer needs at least 4 bytes, which are written big-endian.
     */
    public byte[] convertIntToByte(int value, byte[] buffer) {
        buffer[0] = (byte) (value >>> 24);
        buffer[1] = (byte) (value >>> 16);
        buffer[2] = (byte) (value >>> 8);
        buffer[3] = (byte) (value);
        return buffer;
    }

    public int getStatus() {
        return status;
    }

    public int getLedCode() {
        return ledCode;
    }

    /**
     * request actual LED Status Code and status byte.
     * Results are stored and can be fetched with {@link #getLedCode()} and {@link #getStatus()}.
     *
     * @return 0 on success, -1 no bytes, -2 package incomplete (kept for the next call), -3 invalid
     * checksum
     */

    public int getLednumberAndStatus() {
        int sizePayload;
        byte checksum = 0;

        // The low nibble n of the first byte gives the length. Then n + 2 bytes follow: n + 1 data
        // bytes and a checksum.
        int recLen = pending != null ? 1 : bIO.read(outBuf);  //read only the first byte, unless a packet is under way
        if (recLen < 1) {                  //timeout or error on read => no response
            return (-1);
        }

        checksum += outBuf[0];
        sizePayload = 0xf & outBuf[0];
        byte[] payload = pending != null ? pending : new byte[sizePayload + 2];
        // Because read does not block, a packet split across arrivals returns -2. Its bytes so far
        // are kept, and the next call reads on from where they end.
        byte[] rest = new byte[payload.length - pendingLen];
        recLen = pendingLen + bIO.read(rest);
        System.arraycopy(rest, 0, payload, pendingLen, recLen - pendingLen);

        if (recLen < sizePayload + 2) { //incomplete
            pending = payload;
            pendingLen = recLen;
            return (-2);
        }
        pending = null;
        pendingLen = 0;
        for (int i = 0; i < sizePayload + 1; i++) {
            checksum += payload[i];
        }
        // On any error return, status and ledCode keep their previous values.
        if (payload[sizePayload + 1] != (byte) (~checksum)) { //checksum error
            return (-3);
        }
        int ledCode = 0;
        // The LED code is built big-endian from byte 2 onward, at most 4 bytes. For n = 6 it is
        // bytes 2 to 5.
        for (int i = 0; i < sizePayload - 2; i++) {
            if (i >= 4)
                break;
            int t = payload[2 + i] & 0xff;
            ledCode = (ledCode << 8) + t;
        }
        // The status exists only when n is greater than 5, otherwise it is -1.
        if (sizePayload > 5)
            status = payload[6];
        else
            status = -1;
        this.ledCode = ledCode;
        return (0);
    }


}
