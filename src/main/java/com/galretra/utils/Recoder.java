/*
 * Captures microphone PCM on a background thread and puts each chunk it reads into a static
 * blocking queue, which a consumer drains through popAudio. About every 30 ms it also passes a
 * 0-100 volume to an optional callback. start must come before popAudio. stop ends the loop, joins
 * the thread and releases the recorder, then pushes an empty array through wake so a blocked
 * consumer returns before the queue is dropped. Because the queue is static, all instances share
 * it and each start replaces it.
 */
package com.galretra.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.text.DecimalFormat;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class Recoder {
    private boolean running;

    private AudioRecord aiRecord;
    private Thread recordingThread;
    private DecimalFormat df;
    private int audioBufSize;
    private int bufferTime;

    /**
     * Static, so every instance feeds and drains the same queue.
     */
    private static BlockingQueue<byte[]> q;

    public void setRecorderCallback(RecorderCallback cb) {
        this.cb = cb;
    }

    /**
     * Blocks until a chunk arrives. Returns null if no queue exists, and an empty array when woken
     * by wake.
     */
    public byte[] popAudio() {
        byte[] bData = null;

        // Read once, since stop may clear the static queue at any moment.
        BlockingQueue<byte[]> queue = q;
        try {
            if (queue != null) {
                bData = queue.take();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return bData;
    }

    /**
     * Runs on the recording thread until running turns false. Each read gets a fresh array because
     * the queue keeps references to earlier ones.
     */
    private void thr_run() {
        int readLen = 0;
        int bSize = audioBufSize;
        byte[] bData;
        try {
            long time1 = System.currentTimeMillis();
            while (running) {
                bData = new byte[bSize];
                readLen = aiRecord.read(bData, 0, bSize);
                if (readLen > 0) {
                    // Full reads are queued as they are, while short reads are trimmed to readLen
                    // so consumers see only captured bytes.
                    if (readLen == bSize) {
                        // put blocks once all queue slots are full, stalling capture until the
                        // consumer drains some.
                        q.put(bData);
                        long time2 = System.currentTimeMillis();
                        if (time2 - time1 > 30) {
                            double calculateVolume = calculateVolume(bData, bufferTime);
                            // The pattern "######0" formats to a whole number, so parseInt
                            // succeeds; for example, 37.6 becomes "38".
                            df = new DecimalFormat("######0");
                            int volume = Integer.parseInt(df.format(calculateVolume));
                            if (cb != null) {
                                cb.getVolume(volume);
                            }
                            time1 = time2;
                        }
                    } else {
                        byte[] nData = new byte[readLen];
                        System.arraycopy(bData, 0, nData, 0, readLen);
                        q.put(nData);
                        long time2 = System.currentTimeMillis();
                        if (time2 - time1 > 30) {
                            double calculateVolume = calculateVolume(bData, bufferTime);
                            df = new DecimalFormat("######0");
                            int volume = Integer.parseInt(df.format(calculateVolume));
                            if (cb != null) {
                                cb.getVolume(volume);
                            }
                            time1 = time2;
                        }
                    }
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void wake() {
        try {
            if (q != null) {
                q.put("".getBytes());
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public int start(int sampleRate, int channel, int buf_time) {

        bufferTime = buf_time;
        // The capacity is 4096 * 75 = 307200 chunks, not bytes.
        q = new ArrayBlockingQueue<byte[]>(4096 * 75);
        audioBufSize = AudioRecord.getMinBufferSize(sampleRate,
                channel, AudioFormat.ENCODING_PCM_16BIT);
        // Bytes for buf_time ms of 16-bit PCM, using channel as a count. For example, 16000 Hz
        // mono at 100 ms gives 16000*1*2*100/1000 = 3200, and the buffer becomes the larger of
        // this and the platform minimum.
        int size = sampleRate * channel * 2 * buf_time / 1000;
        if (audioBufSize <= size) {
            audioBufSize = size;
        }
        // Converted to a channel mask only after the size math, which needs the count.
        channel = channel == 1 ? AudioFormat.CHANNEL_IN_MONO
                : AudioFormat.CHANNEL_IN_STEREO;
        aiRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT,
                audioBufSize);
        running = true;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                thr_run();
            }
        }, "audioRecorder");
        // On failure the recorder is released before it is started, and the thread is not
        // started, but the queue stays allocated.
        if (aiRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            aiRecord.release();
            aiRecord = null;
            return -1;
        }
        aiRecord.startRecording();
        recordingThread.start();

        return 0;
    }

    public void stop() {
        if (aiRecord != null) {
            // Cleared first so the loop exits after its current read, which lets join return.
            running = false;
            try {
                recordingThread.join();
                aiRecord.stop();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            aiRecord.release();
            aiRecord = null;
            recordingThread = null;
            // Audio queued but not yet taken is discarded.
            q.clear();
            // A consumer still blocked in popAudio takes the wake signal instead of waiting forever.
            wake();
            q = null;
        }
    }

    public interface RecorderCallback {
        public void getVolume(int volume);
    }

    /**
     * Called on the recording thread, not the thread that called start.
     */
    public RecorderCallback cb;

    // 计算音量, 返回 0-100
    public static double calculateVolume(byte[] buffer, int bufferTime) {

        double volume = 0;
        // Reads byte pairs, so the buffer length must be even.
        for (int i = 0; i < buffer.length; i += 2) {
            int v1 = buffer[i] & 0xFF;
            int v2 = buffer[i + 1] & 0xFF;

            int temp = v1 + (v2 << 8);// 小端
            // Negative samples fold to one less than their magnitude: 0xFFFF (-1) becomes 0, and
            // 0x8000 becomes 0x7FFF.
            if (temp >= 0x8000) {
                temp = 0xffff - temp;
            }

            volume += Math.abs(temp);
        }

        // bufferTime*16 equals the sample count only for 16 kHz mono. For example, 3200 bytes of
        // amplitude 1000 at bufferTime 100 gives 1600000/1600 = 1000, then 1000/6500 ≈ 0.154, and
        // 15.4 is returned.
        volume = volume / (bufferTime * 16);
        volume = volume / 6500;
        // The cap keeps the result at or below 100.
        volume = volume > 1 ? 1 : volume;

        return volume * 100;
    }
}
