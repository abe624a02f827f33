/*
 * Plays a whole PCM file through a streaming AudioTrack on a worker thread. initPlayer reads the
 * file into memory, records the format and builds the track. play, pause and stop then move a
 * state value between the PlayState constants, and each change is posted to the caller's Handler
 * as STATE_MSG_ID with the state as the message object. The worker writes the buffer in chunks
 * from mPlayOffset, which persists across pause so a later play resumes there. Reaching the end
 * moves to MPS_END, and stop must return the state to MPS_PREPARE before play can restart from
 * zero.
 */
package com.galretra.audioplayer;

import static com.galretra.audioplayer.PlayState.*;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioPlayer implements IPlayComplete {
	private static final String TAG = "AudioPlayer";
	private Context mContext;
	private AudioTrack mAudioTrack;
	private byte[] mData;
	private Handler mHandler;
	public static final int STATE_MSG_ID = 0x0010;
    private PlayAudioThread mPlayAudioThread;
    private AudioParam mAudioParam;
    private AudioManager mAudioManager;
    /**
     * Set once a track exists. Until then play, pause and stop do nothing and return false, and
     * release clears it again.
     */
    private boolean mBReady = false;

    public AudioPlayer(Handler handler, Context context) {
        this.mHandler = handler;
        this.mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Leaves mContext and mAudioManager unset, so the volume methods need the public constructor.
     */
    AudioPlayer(Handler handler, AudioParam audioParam) {
        this.mHandler = handler;
        setAudioParam(audioParam);
    }

    public void incVolume() {
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
    }

    public void decVolume() {
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * volume is an index on the music stream's scale, which runs from 0 to
     * AudioManager.getStreamMaxVolume for that stream.
     */
    public void setVolume(int volume) {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
    }

    /**
     * A channel of 1 selects mono and any other value stereo, and samples are always 16-bit PCM.
     * If the file cannot be read, content is null, prepare returns false and the player stays
     * unready.
     */
    public void initPlayer(int frequ, int chanel, String file) {
        AudioParam audioParam = getAudioParam(frequ, chanel);
        setAudioParam(audioParam);
        byte[] content = getPCMData(file);
        if (content == null) {
            Log.e(TAG, "not find music file...");
        }
        setDataSource(content);
        prepare();
    }

    /**
     * One read call fills an array sized from file.length(). Returns null when the file cannot be
     * opened or read.
     */
    private byte[] getPCMData(String path) {
        File file = new File(path);
        Log.d("test", "file---" + file);
        if (!file.exists() && !file.isDirectory()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        FileInputStream in;
        try {
            in = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        byte[] data_pack = null;
        if (in != null) {
            long size = file.length();
            data_pack = new byte[(int) size];
            try {
                in.read(data_pack);
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        return data_pack;
    }
    
    private AudioParam getAudioParam(int freq, int channel) {
        AudioParam audioParam = new AudioParam();
        if (channel == 1) {
            audioParam.mChannel = AudioFormat.CHANNEL_OUT_MONO;
        } else {
            audioParam.mChannel = AudioFormat.CHANNEL_OUT_STEREO;
        }
        audioParam.mFrequency = freq;
        audioParam.mSampBit = AudioFormat.ENCODING_PCM_16BIT;
        
        return audioParam;
    }

    private void setAudioParam(AudioParam param) {
        mAudioParam = param;
    }

    private void setDataSource(byte[] data) {
      mData = data;
    }

    /**
     * Returns true at once when already prepared, so a repeated initPlayer keeps the first track
     * and format. A failed track construction leaves mBReady false.
     */
    private boolean prepare() {
        if (mData == null || mAudioParam == null)
            return false;

        if (mBReady) {
            return true;
        }

        try {
            createAudioTrack();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        mBReady = true;
        setPlayState(MPS_PREPARE);

        return true;
    }

    /**
     * Stops before releasing so the worker thread has exited before the track is torn down.
     */
    public boolean release() {
        stop();
        releaseAudioTrack();
        mBReady = false;
        setPlayState(MPS_UNINIT);
        return true;
    }

    public boolean play() {
        if (!mBReady)
            return false;

        // From MPS_PREPARE playback restarts at offset 0, and from MPS_PAUSE it resumes at the
        // saved offset. In MPS_PLAYING or MPS_END nothing happens, though true is still returned.
        switch (mPlayState) {
            case MPS_PREPARE:
                mPlayOffset = 0;
                setPlayState(MPS_PLAYING);
                startThread();
                break;
            case MPS_PAUSE:
                setPlayState(MPS_PLAYING);
                startThread();
                break;
            default:
                break;
        }
        return true;
    }

    public boolean pause() {
        if (!mBReady)
            return false;

        if (mPlayState == MPS_PLAYING) {
            setPlayState(MPS_PAUSE);
            stopThread();
        }
        return true;
    }

    public boolean stop() {
        if (!mBReady)
            return false;

        // The state is set before the thread is joined, so the next play sees MPS_PREPARE and
        // rewinds to 0.
        setPlayState(MPS_PREPARE);
        stopThread();
        return true;
    }

	/**
	 * Both the caller's thread and the worker (through onPlayComplete) set the state. The state is
	 * boxed into msg.obj as an Integer.
	 */
	private synchronized void setPlayState(int state) {
		mPlayState = state;
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage(STATE_MSG_ID);
			msg.obj = mPlayState;
			msg.sendToTarget();
		}
	}

    private void createAudioTrack() throws Exception {
        int minBufSize = AudioTrack.getMinBufferSize(mAudioParam.mFrequency, mAudioParam.mChannel, mAudioParam.mSampBit);

        // 播放时的数据缓冲区的大小
        mPrimePlaySize = minBufSize * 2;
        Log.d(TAG, "mPrimePlaySize = " + mPrimePlaySize);
        // The track's own buffer is minBufSize while each write hands it twice that. In stream
        // mode the write blocks until the data is queued, which paces the worker. For example, a
        // minimum of 3528 bytes gives 7056-byte chunks.
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mAudioParam.mFrequency, mAudioParam.mChannel, mAudioParam.mSampBit, minBufSize, AudioTrack.MODE_STREAM);
    }

    private void releaseAudioTrack() {
        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
    }

	private void startThread() {
	    // Only one worker runs at a time, and a call while one runs is ignored. The exit flag is
	    // cleared before start so a flag left by stopThread does not end the new thread at once.
	    if (mPlayAudioThread == null) {
	        mThreadExitFlag = false;
	        mPlayAudioThread = new PlayAudioThread();
	        mPlayAudioThread.start();
	    }
    }

	/**
	 * Signals the thread, drops the reference and waits for the thread to finish its current
	 * write, so a new thread or a release never runs beside it.
	 */
	private void stopThread() {
        // The local copy keeps the thread joinable after the field is cleared.
        PlayAudioThread thread = mPlayAudioThread;
        if (thread != null) {
            mThreadExitFlag = true;
            mPlayAudioThread = null;
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * Volatile so the worker sees stopThread's request at its next loop check.
	 */
	private volatile boolean mThreadExitFlag = false;
	private int mPrimePlaySize = 0;
	/**
	 * Byte offset into mData of the next write. Only the worker advances it.
	 */
	private int mPlayOffset = 0;
	private int mPlayState = MPS_UNINIT;
	
	class PlayAudioThread extends Thread {
        @Override
        public void run() {
            Log.d(TAG, "PlayAudioThread run mPlayOffset = " + mPlayOffset);
            mAudioTrack.play();
            while (!mThreadExitFlag) {
                try {
                    // the last chunk may be shorter than the play buffer
                    int size = Math.min(mPrimePlaySize, mData.length - mPlayOffset);
                    mAudioTrack.write(mData, mPlayOffset, size);
                    mPlayOffset += size;
                } catch (Exception e) {
                    e.printStackTrace();
                    onPlayComplete();
                    break;
                }

                // With 10000 bytes and a 4096-byte chunk, the writes are 4096, 4096 and 1808. The
                // offset then equals the length and playback completes.
                if (mPlayOffset >= mData.length) {
                    onPlayComplete();
                    break;
                }
            }
            // Runs on every exit, so pause and stop halt the track. A resumed play calls play()
            // again at the top of run.
            mAudioTrack.stop();
            Log.d(TAG, "PlayAudioThread complete...");
        }
    }

    @Override
    public void onPlayComplete() {
        // Called on the worker thread. Clearing the reference lets the next play start a fresh
        // worker, and a pause that raced the end keeps MPS_PAUSE rather than MPS_END.
        mPlayAudioThread = null;
        if (mPlayState != MPS_PAUSE)
            setPlayState(MPS_END);
    }
}
