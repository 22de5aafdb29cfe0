/*
 * Checks AudioInModule end to end as a host sees it: each test takes the module from
 * AudioInPackage, collects emitted events in a queue and parses the RnJsonEvent payloads as JSON
 * replies. feed swaps the microphone for a paced 1 kHz tone whose reads fail after a set count,
 * while shared fields record the reads, the recorders made and the reading thread. tearDown stops
 * capture and unpauses so no run leaks into the next test.
 */
package com.cyrevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The module as an app's host gets it from AudioInPackage, with the engine stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class AudioInModuleTest {
  private static final float TONE = 0.5f;
  private static final String START = "{\"cmd\":\"start\"}";
  private static final String STATUS = "{\"cmd\":\"status\"}";

  private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
  /**
   * Counts every read call, failed ones included, across all recorders; it is never reset within a
   * test.
   */
  private final AtomicInteger reads = new AtomicInteger();
  /**
   * Written from the capture thread and read by the test thread; addIfAbsent keeps each recorder
   * once if the provider sees it again.
   */
  private final CopyOnWriteArrayList<AudioRecord> records = new CopyOnWriteArrayList<>();
  /**
   * The thread of the latest read; volatile so the test thread sees it when waiting or joining.
   */
  private volatile Thread captureThread;
  private ReactApplicationContext context;
  private AudioInModule module;

  @Before
  public void setUp() {
    context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
    context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
        (name, data) -> events.add(name + " " + ((WritableMap) data).getString("json")));
    module = (AudioInModule) new AudioInPackage().createNativeModules(context).get(0);
    module.initialize();
  }

  @After
  public void tearDown() throws Exception {
    // Stops capture, lifts any pause a test left, then waits up to 5 s for the last reading thread
    // to end.
    RnAudioJni.inst().jniStopAudioSrc(0);
    AudioInput.unpause();
    if (captureThread != null) {
      captureThread.join(5000);
    }
  }

  /** Feeds the microphone a paced tone: the first goodReads reads succeed, the rest fail. */
  private void feed(int goodReads) {
    ShadowAudioRecord.setSourceProvider(record -> {
      records.addIfAbsent(record);
      return new ShadowAudioRecord.AudioRecordSource() {
        @Override
        public int readInFloatArray(float[] buf, int offset, int size, boolean isBlocking) {
          captureThread = Thread.currentThread();
          try {
            // Paced at a fixed 48000 Hz, the rate the tests expect the recorder to use; a size of
            // 768 sleeps 16 ms.
            Thread.sleep(size * 1000L / 48000);
          } catch (InterruptedException e) {
            return -1;
          }
          // The count rises before the check, so with goodReads 1 the first read succeeds and
          // every later one fails; with 0 every read fails.
          if (reads.incrementAndGet() > goodReads) {
            return -1;
          }
          for (int i = 0; i < size; i++) {
            // One cycle every 48 samples, which is 1000 Hz at 48000 Hz; peak is TONE and, over
            // whole cycles, RMS is TONE / sqrt(2), about 0.3536.
            buf[offset + i] = TONE * (float) Math.sin(2 * Math.PI * i / 48);
          }
          return size;
        }
      };
    });
  }

  private JSONObject reply(String command) throws Exception {
    module.jsonCommand(command);
    return nextReply();
  }

  private JSONObject nextReply() throws Exception {
    // Fails after 5 s without an event; the 12-character "RnJsonEvent " prefix is cut off before
    // parsing.
    String event = events.poll(5, TimeUnit.SECONDS);
    assertTrue("no RnJsonEvent", event != null && event.startsWith("RnJsonEvent "));
    return new JSONObject(event.substring("RnJsonEvent ".length()));
  }

  private double[] poll() {
    WritableArray[] result = new WritableArray[1];
    // result[0] is read right after the call, so this relies on WrapperPoll resolving before it
    // returns.
    module.WrapperPoll(value -> result[0] = (WritableArray) value);
    double[] values = new double[result[0].size()];
    for (int i = 0; i < values.length; i++) {
      values[i] = result[0].getDouble(i);
    }
    return values;
  }

  private void awaitReads(int count) throws InterruptedException {
    for (int i = 0; i < 500 && reads.get() < count; i++) {
      Thread.sleep(10);
    }
    assertTrue("reads: " + reads.get(), reads.get() >= count);
  }

  private void awaitCaptureEnd() throws InterruptedException {
    // Waits for some read to record its thread, then joins it, so captureThread must be cleared
    // first to wait for a new run.
    for (int i = 0; i < 500 && captureThread == null; i++) {
      Thread.sleep(10);
    }
    captureThread.join(5000);
    assertFalse(captureThread.isAlive());
  }

  @Test
  public void packageCreatesTheAudioInModule() {
    List<NativeModule> modules = new AudioInPackage().createNativeModules(context);
    assertEquals(1, modules.size());
    assertEquals("AudioIn", modules.get(0).getName());
    assertTrue(new AudioInPackage().createViewManagers(context).isEmpty());
  }

  @Test
  public void multiplyResolvesTheProduct() {
    Object[] result = new Object[1];
    module.multiply(3, 4, value -> result[0] = value);
    // assertEquals(Object, Object) compares boxed values, so the resolved product must be a
    // Double; an Integer 12 would fail.
    assertEquals(12.0, result[0]);
  }

  @Test
  public void listenerCallsAreLogged() {
    module.addListener("RnJsonEvent");
    module.removeListeners(1);
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AudioIn");
    assertEquals("Listeners added for event RnJsonEvent", logs.get(0).msg);
    assertEquals("Listeners removed 1", logs.get(1).msg);
  }

  @Test
  public void jsonCommandReplyReachesJsAsRnJsonEvent() throws Exception {
    assertEquals("ping", reply("{\"cmd\":\"ping\"}").getJSONObject("reply").getString("cmd"));
  }

  @Test
  public void replyForACollectedModuleIsDropped() throws Exception {
    WeakReference<AudioInModule> gone = new WeakReference<>(module);
    module = null;
    // Up to 100 GC requests 10 ms apart, until the weak reference clears.
    for (int i = 0; i < 100 && gone.get() != null; i++) {
      System.gc();
      Thread.sleep(10);
    }
    assertNull(gone.get());
    RnAudioJni.inst().doNativeJsonCommand("{\"cmd\":\"orphan\"}");
    CountDownLatch replied = new CountDownLatch(1);
    // The queue is one thread, so once this runnable runs, everything queued on it earlier has
    // finished.
    context.runOnNativeModulesQueueThread(replied::countDown);
    assertTrue(replied.await(5, TimeUnit.SECONDS));
    module = (AudioInModule) new AudioInPackage().createNativeModules(context).get(0);
    module.initialize();
    // Had the orphan reply been emitted it would be the next event, and this cmd check would fail.
    assertEquals("next", reply("{\"cmd\":\"next\"}").getJSONObject("reply").getString("cmd"));
  }

  @Test
  public void delayedReplyWaitsForTheClock() throws Exception {
    module.jsonCommand("{\"cmd\":\"later\",\"delay\":1000}");
    // The later command's reply is held, so the reply to now arrives first.
    assertEquals("now", reply("{\"cmd\":\"now\"}").getJSONObject("reply").getString("cmd"));
    ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
    assertEquals("later", nextReply().getJSONObject("reply").getString("cmd"));
  }

  @Test
  public void engineTraceIsLoggedUnderCppBridge() {
    module.jsonCommand("{\"cmd\":\"trace\"}");
    // The command text, unchanged, is the first CppBridge log entry.
    assertEquals("{\"cmd\":\"trace\"}", ShadowLog.getLogsForTag("CppBridge").get(0).msg);
  }

  @Test
  public void wrapperPollResolvesTheEngineFrame() throws Exception {
    // Only this test polls, so this is the process's first poll: the engine's length of zeros.
    assertArrayEquals(new double[4], poll(), 0);
    feed(Integer.MAX_VALUE);
    reply(START);
    awaitReads(3);
    // The frame is [fs, samples, peak, rms]: 48000, a positive count, 0.5 and 0.5 / sqrt(2), about
    // 0.35355.
    double[] frame = poll();
    assertEquals(48000, frame[0], 0);
    assertTrue(frame[1] > 0);
    assertEquals(TONE, frame[2], 1e-6);
    assertEquals(TONE / Math.sqrt(2), frame[3], 1e-4);
  }

  @Test
  public void captureFeedsTheEngineUntilStopReleasesTheRecorder() throws Exception {
    feed(Integer.MAX_VALUE);
    // samples in the start reply is the baseline for the growth checked below.
    long before = reply(START).getLong("samples");
    awaitReads(5);
    AudioRecord record = records.get(0);
    assertEquals(48000, record.getSampleRate());
    assertEquals(1, record.getChannelCount());
    JSONObject status = reply(STATUS);
    assertEquals(48000, status.getInt("fs"));
    // At least three reads of 768 samples must have been counted since start, a margin under the
    // five reads awaited.
    assertTrue(status.getLong("samples") >= before + 3 * 768);
    reply("{\"cmd\":\"stop\"}");
    awaitCaptureEnd();
    assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
  }

  @Test
  public void pausedCaptureReadsButPassesNothingOn() throws Exception {
    AudioInput.pause();
    feed(Integer.MAX_VALUE);
    long before = reply(START).getLong("samples");
    awaitReads(4);
    assertEquals(before, reply(STATUS).getLong("samples"));
    AudioInput.unpause();
    // The first buffer after unpausing empties the engine's input instead of being passed on.
    awaitReads(reads.get() + 3);
    assertTrue(reply(STATUS).getLong("samples") > before);
  }

  @Test
  public void failedReadsEndCaptureAndFailedStartupIsTriedFourTimes() throws Exception {
    // After the priming read, ten failed reads in a row end capture and release the recorder.
    feed(1);
    reply(START);
    awaitCaptureEnd();
    // Exactly eleven: no further reads happen once capture has ended.
    assertEquals(11, reads.get());
    assertEquals(AudioRecord.STATE_UNINITIALIZED, records.get(0).getState());
    // A recorder whose priming read fails is released and fails startup; each of four tries makes
    // a new one.
    records.clear();
    // Cleared so awaitCaptureEnd waits for the new run's thread rather than joining the finished
    // one.
    captureThread = null;
    // reads is already past 0, so every read fails, priming reads included.
    feed(0);
    reply(START);
    awaitCaptureEnd();
    assertEquals(4, records.size());
    for (AudioRecord record : records) {
      assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
    }
  }
}
