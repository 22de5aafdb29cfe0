/*
 * Checks SingletonThreadRunner with phase callbacks that note which phase ran for which object and
 * on which thread. The first test shows that a second doStart waits for the first object's slow
 * shutdown before starting, and that doStop ends the loop. The second shows that a shutdown that
 * throws does not block the next start.
 */
package com.cyrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SingletonThreadRunnerTest {
  /**
   * Synchronized because phases run on runner threads while the test reads; each entry is kept
   * once although the loop phase repeats.
   */
  private final List<String> phases = Collections.synchronizedList(new ArrayList<>());
  private final Map<Object, Set<Thread>> threads = new ConcurrentHashMap<>();
  private final CountDownLatch shutdownOfB = new CountDownLatch(1);

  /** Notes each phase once, and the threads each object's phases ran on; A shuts down slowly. */
  private SingletonThreadRunner.OkRunnable phase(String name, boolean result) {
    return (keepGoing, obj) -> {
      // This 500 ms stall means B's startup would be noted before A's shutdown if doStart did not
      // wait for it.
      if (name.equals("shutdown") && obj.equals("A")) {
        try {
          Thread.sleep(500);
        } catch (InterruptedException ignore) {
        }
      }
      threads.computeIfAbsent(obj, o -> ConcurrentHashMap.newKeySet()).add(Thread.currentThread());
      if (!phases.contains(name + " " + obj)) {
        phases.add(name + " " + obj);
      }
      if (name.equals("shutdown") && obj.equals("B")) {
        shutdownOfB.countDown();
      }
      return result;
    };
  }

  private void awaitPhase(String phase) throws InterruptedException {
    // Waits up to 5 s and never fails itself; the caller's assertions catch a phase that never
    // came.
    for (int i = 0; i < 500 && !phases.contains(phase); i++) {
      Thread.sleep(10);
    }
  }

  @Test
  public void newStartWaitsForThePreviousThreadAndStopEndsTheLoop() throws Exception {
    SingletonThreadRunner runner = new SingletonThreadRunner(
        phase("startup", false), phase("loop", true), phase("shutdown", false), 2000, 50);
    runner.doStart("A");
    awaitPhase("loop A");
    runner.doStart("B");
    assertTrue(runner.isStarted());
    awaitPhase("loop B");
    runner.doStop();
    assertFalse(runner.isStarted());
    assertTrue(shutdownOfB.await(5, TimeUnit.SECONDS));
    // The exact order proves A's shutdown finished before B's startup began.
    assertEquals(List.of("startup A", "loop A", "shutdown A", "startup B", "loop B", "shutdown B"),
        phases);
    // A's phases all ran on one thread, and B's set of threads differs from A's.
    assertEquals(1, threads.get("A").size());
    assertNotEquals(threads.get("A"), threads.get("B"));
  }

  @Test
  public void aThrowingShutdownStillLetsTheNextThreadStart() throws Exception {
    SingletonThreadRunner runner = new SingletonThreadRunner(phase("startup", false),
        phase("loop", false), (keepGoing, obj) -> { throw new IllegalStateException(); }, 2000, 50);
    runner.doStart("A");
    awaitPhase("loop A");
    runner.doStart("B");
    awaitPhase("startup B");
    assertTrue(phases.contains("startup B"));
  }
}
