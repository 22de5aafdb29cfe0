/*
 * Captures microphone audio on a worker thread driven by SingletonThreadRunner and feeds it to
 * RnAudioJni, mixed down to mono. doStart creates a MyAudioThreadInstance and hands it to the
 * runner. OnStartup builds and starts an AudioRecord for that instance, OnExecuting calls sample
 * once per pass, and OnShutdown or the delayed thread in doStop releases the recorder. The
 * recorder lives in the instance, while the buffer, rate, channel count and failure count live in
 * AudioInput, and the static pause flag is shared by every instance.
 */
package com.cyrevik;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.lang.ref.WeakReference;

public class AudioInput {
    // ======================================================================
    // Constants
    // ======================================================================
    private static final int INTERNAL_BUF_SIZE_MS = 400;
    /**
     * Updated by every constructor, so it points weakly at the most recently created input.
     */
    public static WeakReference<AudioInput> mInst = new WeakReference<>(null);
    // ======================================================================
    // Variables
    // ======================================================================
    private MyAudioThreadInstance mLastInstance;
    /**
     * Static, so pause and unpause affect every AudioInput; while it is set, buffers are still
     * read but not passed on.
     */
    private static boolean mPaused = false;
    private int mFs = 0;
    private float[] mRecordBuf = null;
    private int mRecordBufSizeFrames = 0;
    /**
     * Floats per read, equal to frames times channels: 768 frames in stereo gives 1536.
     */
    private int mRecordBufSizeSamps = 0;
    private int mNumChannels = 1;
    /**
     * Counts consecutive negative reads; a successful read resets it, and ten failures in a row
     * end sampling.
     */
    private int mNumReadFailures = 0;
    private double mActualRefreshRate;
    private boolean mPreviousPaused;
    // ======================================================================
    // Components
    // ======================================================================
    private RnAudioJni mAudioProcessor;
    private final SingletonThreadRunner mRunner = new SingletonThreadRunner(
            new OnStartup(), new OnExecuting(), new OnShutdown(), 2000, 50);

    public AudioInput(RnAudioJni audioProcessor) {
        mInst = new WeakReference<AudioInput>(this);
        mAudioProcessor = audioProcessor;
    }

    static boolean sampleOf(AudioInput input, MyAudioThreadInstance instance, AudioRecord recorder) {
        return input.sample(instance, recorder);
    }

    static boolean shutDownRecordOf(MyAudioThreadInstance instance, AudioRecord recorder) {
        return shutDownAudioRecord(instance, recorder);
    }

    public static WeakReference<AudioInput> getInst() {
        return mInst;
    }

    /**
     * Works in two phases. First it chooses a rate and channel layout that AudioRecord accepts for
     * float PCM and sizes the buffer. Then it creates the recorder from a short list of sources,
     * starts it and does one priming read. Any failure returns null, which OnStartup counts as a
     * failed attempt.
     */
    private AudioRecord initAudioRecord(MyAudioThreadInstance threadInstance) {
        AudioRecord audioRecord = null;
        int minBufSize = 0;
        int bufSize;
        int fs = 0;
        int stereoOrMono = AudioFormat.CHANNEL_IN_MONO;
        int[] fsCands = {
                48000,
                44100
        };
        try {
            // Tries 48000 Hz mono, then 48000 Hz stereo, then the same pair at 44100 Hz, and stops
            // at the first combination whose minimum buffer size is positive.
            for (int diffFsIdx = 0; 0 >= minBufSize && 0 != fsCands[diffFsIdx] && 0 == fs; diffFsIdx++) {
                for (int diffMonoStereo = 1; diffMonoStereo <= 2 && 0 >= minBufSize; diffMonoStereo++) {
                    int tempStereoOrMono =
                            1 == diffMonoStereo ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
                    minBufSize = AudioRecord.getMinBufferSize(fsCands[diffFsIdx], tempStereoOrMono,
                            AudioFormat.ENCODING_PCM_FLOAT);
                    if (0 < minBufSize) {
                        fs = fsCands[diffFsIdx];
                        stereoOrMono = tempStereoOrMono;
                    }
                }
            }
            if (0 == fs) {
                Log.w(this.getClass().getName(), "Could not find adequate settings for AudioRecord", null);
                return null;
            } else if (0 >= minBufSize) {
                Log.e(this.getClass().getName(), "Not started!", null);
                return null;
            } else {
                mNumChannels = AudioFormat.CHANNEL_IN_MONO == stereoOrMono ? 1 : 2;

                // set the number of elements (floats) per audio buffer
                int blockFrames = Math.max(1, fs / 8000) * 128;
                // Rounds the larger of 400 ms of frames and twice the minimum size up to whole
                // blocks. At 48000 Hz with a minimum of 3840, max(19200, 7680) is 19200, (19199 /
                // 768) * 768 + 767 is 19199, and 19199 / 768 + 1 gives 25 blocks.
                int numBlocks = ((Math.max((int) (INTERNAL_BUF_SIZE_MS / 1000.0 * fs), minBufSize * 2) - 1)
                        / blockFrames * blockFrames + blockFrames - 1) / blockFrames + 1;
                bufSize = Math.max(blockFrames * numBlocks, minBufSize);

                // save buffer size and sample rate
                mRecordBufSizeFrames = (bufSize - 1) / numBlocks + 1;
                mRecordBufSizeSamps = mRecordBufSizeFrames * mNumChannels;
                mActualRefreshRate = ((double) fs) / mRecordBufSizeFrames;
            }
        } catch (Exception e) {
            Log.w(this.getClass().getName(), "Initializing recorder failed!", e);
            return null;
        }
        // ----------------------------------------------
        try {
            int sourceIdx = AudioRecord.STATE_UNINITIALIZED;
            // sourceIdx first holds the source to try and then the state the new recorder reports.
            // The loop ends once that state is STATE_INITIALIZED, and the third pass keeps the
            // default source.
            for (int ar = 0; ar < 3 && AudioRecord.STATE_INITIALIZED != sourceIdx; ar++) {
                sourceIdx = MediaRecorder.AudioSource.DEFAULT;
                switch (ar) {
                    case 0:
                        sourceIdx = MediaRecorder.AudioSource.VOICE_RECOGNITION;
                        break;
                    case 1:
                        sourceIdx = MediaRecorder.AudioSource.MIC;
                        break;
                }
                try {
                    Log.i(this.getClass().getName(), "Creating audio record...");
                    audioRecord = null;
                    audioRecord = new AudioRecord(sourceIdx, fs, stereoOrMono,
                            AudioFormat.ENCODING_PCM_FLOAT, bufSize);
                    sourceIdx = audioRecord.getState();
                    if (AudioRecord.STATE_INITIALIZED != sourceIdx) {
                        audioRecord.release();
                    }
                } catch (Exception ee) {
                    // A throwing constructor counts as uninitialized, so the next source is tried.
                    sourceIdx = AudioRecord.STATE_UNINITIALIZED;
                }
            }
            if (AudioRecord.STATE_INITIALIZED != sourceIdx) {
                try {
                    // Waits a second before reporting failure, which spaces out OnStartup's
                    // attempts.
                    Thread.sleep(1000);
                } catch (InterruptedException intE) {
                }
                return null;
            }

            Log.i(this.getClass().getName(), "Refresh rate = " + mActualRefreshRate);

            // start recording right away
            try {
                // Stored before starting because sample passes mFs to the processor on every read.
                mFs = fs;
                audioRecord.startRecording();
                try {
                    mRecordBuf = new float[mRecordBufSizeSamps];
                } catch (Throwable allocE) {
                    Log.e(this.getClass().getName(), "Buffer allocation failed", allocE);
                    mRecordBuf = null;
                    mRecordBufSizeSamps = 0;
                    return null;
                }
                {
                    // Priming blocking read. A negative result means nothing can be read at this
                    // rate, so the recorder is released and null is returned.
                    if (0 > blockingRead(audioRecord, mRecordBuf, 0, mRecordBufSizeSamps)) {
                        Log.w(this.getClass().getName(), "Cannot open microphone at " + fs + "Hz!", null);
                        audioRecord.release();
                        audioRecord = null;
                    }
                }
            } catch (Throwable t) {
                Log.e(this.getClass().getName(), "startRecording() Failed: " + t, t);
                audioRecord.release();
                audioRecord = null;
            }
        } catch (Exception e) {
            Log.w(this.getClass().getName(), "Initializing recorder failed!", e);
            return null;
        }
        return audioRecord;
    }

    public static void pause() {
        mPaused = true;
    }

    /**
     * Reads one buffer and hands it to the processor. It returns false, making OnExecuting return
     * false, when the recorder is missing, the owner has been collected, or ten reads in a row
     * have failed. Any other failing read still returns true, so the next pass reads again.
     */
    private boolean sample(MyAudioThreadInstance instance, AudioRecord recorder) {
        boolean retVal = true;
        if (null != recorder) {
            if (null != MyAudioThreadInstance.getOwner(instance).get()) {
                if (null != mAudioProcessor) {
                    // Sent on every read, so the processor always sees the rate chosen in
                    // initAudioRecord.
                    mAudioProcessor.setSampleRate(mFs);
                }
                int nLen = 0;
                try {
                    nLen = blockingRead(recorder, mRecordBuf, 0, mRecordBufSizeSamps);
                } catch (Exception re) {
                    Log.e(this.getClass().getName(), "Exception: " + re, re);
                    nLen = -1;
                }
                if (0 > nLen) {
                    Log.w(this.getClass().getName(), "mAudioRecord.read returned error:" + nLen, null);
                    mNumReadFailures++;
                    if (mNumReadFailures >= 10) {
                        retVal = false;
                    }
                } else {
                    mNumReadFailures = 0;
                    if (!mPaused) {
                        if (0 < nLen && null != mAudioProcessor) {
                            if (2 == mNumChannels) { // mixes stereo to mono
                                nLen /= 2;
                                // Averages each interleaved left/right pair in place. Writing
                                // index i never overwrites an unread pair, because that pair sits
                                // at 2i and 2i+1. A read of 1536 floats yields 768 mono samples.
                                for (int i = 0; i < nLen; i++) {
                                    mRecordBuf[i] = (mRecordBuf[i * 2 + 0] + mRecordBuf[i * 2 + 1]) / 2.0f;
                                }
                            }
                            if (mPreviousPaused) {
                                mAudioProcessor.emptyInputBuffer();
                            } else {
                                mAudioProcessor.processIncomingAudio(mRecordBuf, nLen);
                            }
                            mPreviousPaused = mPaused;
                        }
                    } else {
                        mPreviousPaused = true;
                    }
                }
            } else {
                retVal = false;
            }
        } else {
            retVal = false;
        }
        return retVal;
    }

    private static int blockingRead(AudioRecord audioRecord, float[] buf, int offset, int len) {
        return audioRecord.read(buf, offset, len, AudioRecord.READ_BLOCKING);
    }

    /**
     * Static and synchronized, so the delayed release in doStop and OnShutdown cannot work on a
     * recorder at the same time. It acts only while recorder is still the instance's current one,
     * stops it if recording, releases it if initialized, and always clears the instance's
     * reference in finally. Returns true only when a running recording was stopped.
     */
    private static synchronized boolean shutDownAudioRecord(MyAudioThreadInstance instance, AudioRecord recorder) {
        boolean ret = false;
        if (recorder == MyAudioThreadInstance.getAudioRecord(instance)) {
            try {
                if (AudioRecord.STATE_INITIALIZED == recorder.getState()) {
                    if (AudioRecord.RECORDSTATE_RECORDING == recorder.getRecordingState()) {
                        try {
                            recorder.stop();
                        } catch (Exception e) {
                            Log.e("AudioInput", "Could not stop audio record", e);
                        }
                        ret = true;
                    }
                    try {
                        recorder.release();
                    } catch (Exception e) {
                        Log.e("AudioInput", "Could not release audio record", e);
                    }
                }
                recorder.getState();
            } finally {
                MyAudioThreadInstance.setAudioRecord(instance, null);
            }
        }
        return ret;
    }

    public static void unpause() {
        mPaused = false;
    }

    /**
     * Keeps one capture thread: an existing one is stopped before a fresh instance is handed to
     * the runner.
     */
    public void doStart() {
        if (null != mLastInstance) {
            Log.i(this.getClass().getName(), "Killing audio thread " + mLastInstance + " to start a new one!");
            doStop();
            mLastInstance = null;
        }
        mLastInstance = new MyAudioThreadInstance(this);
        mRunner.doStart(mLastInstance);
    }

    public void doStop() {
        // Captured first, so the delayed thread below keeps referring to this instance even after
        // mLastInstance changes.
        final MyAudioThreadInstance threadToKill = mLastInstance;
        if (null != threadToKill) {
            MyAudioThreadInstance.setKeepGoing(threadToKill, false);
        }
        mRunner.doStop();
        // After a one-second wait, releases the recorder only if OnShutdown has not already
        // cleared it.
        if (null != threadToKill) { // release its record after a delay
            new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ignore) {
                    }
                    if (null != MyAudioThreadInstance.getAudioRecord(threadToKill)) {
                        shutDownRecordOf(threadToKill, MyAudioThreadInstance.getAudioRecord(threadToKill));
                    }
                }
            }.start();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Log.i(getClass().getName(), "finalized.");
    }

    /**
     * Zero until initAudioRecord has chosen a rate.
     */
    public double getFs() {
        return mFs;
    }

    // ======================================================================
    // Inner Classes.
    // ======================================================================
    private static class MyAudioThreadInstance {
        /**
         * Held weakly so the capture thread does not keep its AudioInput alive; once the owner is
         * collected, OnExecuting stops.
         */
        private final WeakReference<AudioInput> mOwner;
        private AudioRecord mAudioRecord = null;
        /**
         * Cleared by doStop; OnExecuting reads it both before and after each sample.
         */
        private boolean mKeepGoing = true;

        MyAudioThreadInstance(AudioInput owner) {
            mOwner = new WeakReference<AudioInput>(owner);
        }

        static AudioRecord getAudioRecord(MyAudioThreadInstance instance) {
            return instance.mAudioRecord;
        }

        static boolean isKeepGoing(MyAudioThreadInstance instance) {
            return instance.mKeepGoing;
        }

        static WeakReference<AudioInput> getOwner(MyAudioThreadInstance instance) {
            return instance.mOwner;
        }

        static void setAudioRecord(MyAudioThreadInstance instance, AudioRecord audioRecord) {
            instance.mAudioRecord = audioRecord;
        }

        static void setKeepGoing(MyAudioThreadInstance instance, boolean keepGoing) {
            instance.mKeepGoing = keepGoing;
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            Log.i(getClass().getName(), "finalized.");
        }
    }

    // ----------------------------------------------------------------------
    public class OnStartup implements SingletonThreadRunner.OkRunnable {
        /**
         * Counts failed attempts across calls and is never reset.
         */
        private int numTries = 0;

        @Override
        public boolean run(boolean keepGoing, Object inMyAudioThreadInstance) {
            MyAudioThreadInstance threadInstance = (MyAudioThreadInstance) inMyAudioThreadInstance;
            MyAudioThreadInstance.setAudioRecord(threadInstance, initAudioRecord(threadInstance));
            // The result is true while no recorder exists and fewer than four attempts have
            // failed. On success the thread is renamed and raised to urgent audio priority
            // instead.
            boolean retry = null == MyAudioThreadInstance.getAudioRecord(threadInstance);
            if (!retry) {
                Thread.currentThread().setName("AudioInput-MyRunnable");
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            } else {
                if (++numTries >= 4) {
                    retry = false;
                }
            }
            if (null != MyAudioThreadInstance.getAudioRecord(threadInstance) && !retry) {
                // Tells the processor the recorder's rate as soon as capture starts, before the
                // first sample.
                mAudioProcessor.setSampleRate(MyAudioThreadInstance.getAudioRecord(threadInstance).getSampleRate());
            }
            return retry;
        }
    }

    // ----------------------------------------------------------------------
    public class OnExecuting implements SingletonThreadRunner.OkRunnable {
        @Override
        public boolean run(boolean keepGoing, Object inMyAudioThreadInstance) {
            MyAudioThreadInstance instance = (MyAudioThreadInstance) inMyAudioThreadInstance;
            AudioInput owner = MyAudioThreadInstance.getOwner(instance).get();
            // False when the owner is gone or the keep-going flag is cleared; otherwise it takes
            // the result of sample.
            keepGoing = null == owner ? false :
                    (MyAudioThreadInstance.isKeepGoing(instance) ? sampleOf(owner, instance, MyAudioThreadInstance.getAudioRecord(instance)) : false);
            // The flag is checked again because doStop may clear it while sample is blocked in a
            // read.
            return keepGoing && MyAudioThreadInstance.isKeepGoing(instance);
        }
    }

    // ----------------------------------------------------------------------
    public class OnShutdown implements SingletonThreadRunner.OkRunnable {
        @Override
        public boolean run(boolean keepGoing, Object inMyAudioThreadInstance) {
            MyAudioThreadInstance instance = (MyAudioThreadInstance) inMyAudioThreadInstance;
            // Releases the recorder unless the delayed thread in doStop has already done so.
            if (null != MyAudioThreadInstance.getAudioRecord(instance)) {
                shutDownRecordOf(instance, MyAudioThreadInstance.getAudioRecord(instance));
            }
            return false;
        }
    } // OnShutdown
} //  AudioInput
