/*
 * Drives AudioInModule as an app's host would and prints each step rather than asserting. It takes
 * the module from AudioInPackage, routes every emitted event into a queue as "name json", and
 * swaps the microphone for a generated tone. It then sends start, polls four times, sends a status
 * reply delayed by 2000 ms that moving Robolectric's clock releases, and sends stop. Last it
 * prints the CppBridge log and runs each native library loader and the JPEG transcoder factory.
 */
package com.cyrevik;

import com.facebook.imagepipeline.nativecode.ImagePipelineLibraryLoader;
import com.facebook.imagepipeline.nativecode.NativeFiltersLibraryLoader;
import com.facebook.imagepipeline.nativecode.NativeImageTranscoderLibraryLoader;
import com.facebook.imagepipeline.nativecode.NativeJpegTranscoderFactoryCreator;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.soloader.nativeloader.NativeLoader;
import com.facebook.soloader.nativeloader.SystemDelegate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the React Native host for AudioIn: run it with `mvn -B test -Dtest=AudioInExample`.
 * The microphone is Robolectric's ShadowAudioRecord, fed a 1 kHz tone of amplitude 0.5.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioInExample {
  private static final float AMPLITUDE = 0.5f;
  /**
   * Filled from whichever thread emits; printEvent waits on it, so events print in arrival order.
   */
  private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

  private void send(AudioInModule module, String command) {
    System.out.println("jsonCommand " + command);
    module.jsonCommand(command);
  }

  private void printEvent() throws InterruptedException {
    // Prints null, rather than failing, if no event arrives within 5 seconds.
    System.out.println("  " + events.poll(5, TimeUnit.SECONDS));
  }

  @Test
  public void run() throws Exception {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    // Each emitted event's data is read as a WritableMap whose "json" string holds the reply text.
    context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
        (name, data) -> events.add(name + " " + ((WritableMap) data).getString("json")));
    NativeModule nativeModule = new AudioInPackage().createNativeModules(context).get(0);
    System.out.println("module " + nativeModule.getName());
    AudioInModule module = (AudioInModule) nativeModule;
    module.initialize();

    ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInFloatArray(float[] buf, int offset, int size, boolean isBlocking) {
        try {
          // Paces reads like real capture at size * 1000 / rate milliseconds; for example, 768
          // samples at 48000 Hz sleep 16 ms.
          Thread.sleep(size * 1000L / record.getSampleRate());
        } catch (InterruptedException e) {
          // An interrupted read reports failure as -1 instead of data.
          return -1;
        }
        for (int i = 0; i < size; i++) {
          // A 1000 Hz sine at the record's own rate, with its phase restarting at i = 0 on every
          // read.
          buf[offset + i] = AMPLITUDE * (float) Math.sin(2 * Math.PI * 1000 * i / record.getSampleRate());
        }
        return size;
      }
    });
    System.out.println("tone: 1000 Hz, amplitude " + AMPLITUDE);

    send(module, "{\"cmd\":\"start\"}");
    printEvent();
    // Four polls 400 ms apart let capture run between them.
    for (int i = 0; i < 4; i++) {
      Thread.sleep(400);
      module.WrapperPoll(value -> System.out.println("WrapperPoll [fs, samples, peak, rms] " + value));
    }

    send(module, "{\"cmd\":\"status\",\"delay\":2000}");
    System.out.println("  (moving the clock by 2000 ms)");
    // The delayed status reply is held until Robolectric's clock passes its delay, so printEvent
    // only sees it after this.
    ShadowSystemClock.advanceBy(Duration.ofMillis(2000));
    printEvent();

    send(module, "{\"cmd\":\"stop\"}");
    printEvent();
    for (ShadowLog.LogItem trace : ShadowLog.getLogsForTag("CppBridge")) {
      System.out.println("CppBridge: " + trace.msg);
    }

    // The loaders below go through NativeLoader, so it must be set up first; initIfUninitialized
    // leaves any existing setup in place.
    NativeLoader.initIfUninitialized(new SystemDelegate());
    ImagePipelineLibraryLoader.load();
    System.out.println("ImagePipelineLibraryLoader.load() loaded imagepipeline");
    NativeFiltersLibraryLoader.load();
    System.out.println("NativeFiltersLibraryLoader.load() loaded native-filters");
    NativeImageTranscoderLibraryLoader.ensureLoaded();
    System.out.println("NativeImageTranscoderLibraryLoader.ensureLoaded() loaded native-imagetranscoder");
    System.out.println("NativeJpegTranscoderFactoryCreator.create(2048, false, true) gave "
        + NativeJpegTranscoderFactoryCreator.create(2048, false, true).getClass().getName());
  }
}
