/*
 * Wraps the native RnAudioJni library in a lazily created singleton shared by the React module,
 * the audio capture and native code. Calls into native code, and most callbacks from it, run under
 * the single static lock syncObj. Native code sends JSON responses, delayed work, trace text and
 * start or stop requests back through the jni methods. This class routes them to AudioInModule,
 * the React native-modules queue thread, its own handler thread or a new AudioInput.
 */
package com.cyrevik;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;

import java.lang.ref.WeakReference;

public class RnAudioJni {
    /**
     * Started by the constructor; its handler delivers JSON responses and delayed runnables.
     */
    private static HandlerThread mHandlerThread;
    private static Handler mHandler;

    private static Object syncObj = new Object();
    float[] mWrapperPollArr = null;
    private static RnAudioJni instance = null;

    static {
        System.loadLibrary("RnAudioJni");
    }

    private RnAudioJni() {
        mHandlerThread = new HandlerThread("HandlerThread", -1);
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        if (null != looper) {
            mHandler = new Handler(looper);
        }
    }

    /**
     * Creates the instance and runs native init once, under syncObj, so concurrent first calls
     * share one instance.
     */
    public static RnAudioJni inst() {
        synchronized (syncObj) {
            if (instance == null) {
                instance = new RnAudioJni();
                init();
            }
        }
        return instance;
    }

    private static native void init();

    /**
     * Passes the cached array to native code, which returns the length it needs. When there is no
     * array or it is shorter than that length, a new array of that length is cached and returned
     * instead.
     */
    public float[] doNativeWrapperPoll() {
        float[] result = mWrapperPollArr;
        synchronized (syncObj) {
            int arrLen = nativeWrapperPoll(mWrapperPollArr);
            if (mWrapperPollArr == null || mWrapperPollArr.length < arrLen) {
                mWrapperPollArr = result = new float[arrLen];
            }
        }
        return result;
    }

    private native int nativeWrapperPoll(float[] inParam);

    public void doNativeAudioInformInputSampleRate(int fs) {
        synchronized (syncObj) {
            nativeAudioInformInputSampleRate(fs);
        }
    }

    private native void nativeAudioInformInputSampleRate(int fs);

    public void doNativeJsonCommand(String json) {
        synchronized (syncObj) {
            nativeJsonCommand(json);
        }
    }

    private native void nativeJsonCommand(String json);

    public void doNativeAudioMonoSampsFlt(float[] samples, int lenIncluded) {
        synchronized (syncObj) {
            nativeAudioMonoSampsFlt(samples, lenIncluded);
        }
    }

    private native void nativeAudioMonoSampsFlt(float[] samples, int lenIncluded);

    public void doNativeExecuteRunnable(Object jniRunnable) {
        synchronized (syncObj) {
            nativeExecuteRunnable(jniRunnable);
        }
    }

    private native void nativeExecuteRunnable(Object jniRunnable);

    private class MyJniRunner implements Runnable {
        final Object mObjectPointer;

        MyJniRunner(Object pointer) {
            mObjectPointer = pointer;
        }

        @Override
        public void run() {
            try {
                synchronized (RnAudioJni.getSyncObj()) {
                    // Holds syncObj like the other native entry points, and catches every
                    // throwable so a failure does not propagate into the queue thread.
                    executeNativeRunnable(RnAudioJni.this, mObjectPointer);
                }
            } catch (Exception ee) {
                Log.e("Crash!!", "Crash on NExecuteRunnable!", ee);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    static void executeNativeRunnable(RnAudioJni inst, Object runnableToDelete) {
        inst.nativeExecuteRunnable(runnableToDelete);
    }

    static Object getSyncObj() {
        return syncObj;
    }

    private WeakReference<AudioInModule> mAudioInModule;
    private AudioInput mAudioInput;

    public void initWithModule(AudioInModule mod) {
        mAudioInModule = new WeakReference<>(mod);
    }

    /**
     * Copies the text and posts the emit to the handler thread, so jsonResponse runs off the
     * native caller's thread. The response is dropped if the module has been collected.
     */
    public void jniJsonResponse(final String json) {
        synchronized (syncObj) {
            final AudioInModule ctx = mAudioInModule.get();
            if (ctx != null) {
                final String fstring = new String(json);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ctx.jsonResponse(fstring);
                    }
                });
            }
        }
    }

    /**
     * Wraps the native pointer in a MyJniRunner and runs it on the React native-modules queue
     * thread, not the UI thread. It runs at once when delayMillis is zero or less; otherwise the
     * handler thread waits that long first. The wrapper is returned to native code.
     */
    public Object jniRunOnUiThread(Object pointer, int delayMillis) {
        synchronized (syncObj) {
            MyJniRunner result = new MyJniRunner(pointer);
            ReactApplicationContext ctx = AudioInModule.getReactContextSingleton();
            if (delayMillis <= 0) {
                ctx.runOnNativeModulesQueueThread(result);
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ctx.runOnNativeModulesQueueThread(result);
                    }
                }, delayMillis);
            }
            return result;
        }
    }

    /**
     * Replaces any running capture: the old AudioInput is stopped before a new one is created and
     * started.
     */
    public void jniStartAudioSrc(int timeoutPriority) {
        synchronized (syncObj) {
            if (null != mAudioInput) {
                mAudioInput.doStop();
            }
            mAudioInput = new AudioInput(this);
            mAudioInput.doStart();
        }
    }

    public void processIncomingAudio(float[] audio_data, int nLen) {
        // Called from the capture thread with mono samples; only the first nLen floats of the
        // buffer are valid.
        doNativeAudioMonoSampsFlt(audio_data, nLen);
    }

    public void emptyInputBuffer() {
        // Nothing to do here
    }

    public void jniStopAudioSrc(int timeoutPriority) {
        synchronized (syncObj) {
            if (null != mAudioInput) {
                mAudioInput.doStop();
                mAudioInput = null;
            }
        }
    }

    public void jniTrace(String s) {
        synchronized (syncObj) {
            Log.d("CppBridge", s);
        }
    }

    /**
     * Called for every captured buffer as well as at startup, and takes syncObj each time.
     */
    public void setSampleRate(int fs) {
        doNativeAudioInformInputSampleRate(fs);
    }
}
