package com.cyrevik;

import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * This class starts a thread to do something - but any previous thread
 * must have died before starting the new thread.
 */
public class SingletonThreadRunner
{
	private final RunnableShared mThreadsShared = new RunnableShared();
	private final OkRunnable mStartupRunnable;
	private final OkRunnable mMainLoopRunnable;
	private final OkRunnable mShutdownRunnable;
	private final int mMsToWaitForPreviousThreadToDie;
	private final int mMsBetweenRetries;

    /**
     * Constructor.
     * (When the task is started, it exits as soon as the main loop runnable returns false)
     * @param startupRunnable - the code to run when starting up.
     * @param mainLoopRunnable - the runnable to call repeatedly.
     * @param shutdownRunnable - the runnable to call when shutting down.
     * @param msToWaitForPreviousThreadToDie - how long to wait for a previous thread to finish.
     * @param msBetweenRetries - how long to sleep between checks for a previous thread.
     */
	public SingletonThreadRunner(final OkRunnable startupRunnable, final OkRunnable mainLoopRunnable, final OkRunnable shutdownRunnable, final int msToWaitForPreviousThreadToDie, final int msBetweenRetries)
	{
		mStartupRunnable = startupRunnable;
		mMainLoopRunnable = mainLoopRunnable;
		mShutdownRunnable = shutdownRunnable;
		mMsToWaitForPreviousThreadToDie = msToWaitForPreviousThreadToDie;
		mMsBetweenRetries = msBetweenRetries;
	}

    /**
     * Called to start the task thread, stopping any previous one first.
     */
	public void doStart(final Object obj)
	{
		// Clearing the current runnable first makes any earlier thread's loops see they are no
		// longer current and exit. This does not wait; the new thread does the waiting instead.
		doStop();

		//mThread not set, and no stops possible, until the following code is finished.
		synchronized (mThreadsShared)
		{
			RunnableShared.setRunnable(mThreadsShared, new MyRunnable(this, mThreadsShared, obj));
			RunnableShared.setThread(mThreadsShared, new Thread(RunnableShared.getRunnable(mThreadsShared)));
			// The count is raised under the lock before start(), so the new thread counts itself.
			// It proceeds only once the count is exactly 1, meaning every earlier thread has
			// decremented.
			RunnableShared.setThreadsRunning(mThreadsShared, RunnableShared.getThreadsRunning(mThreadsShared)+1);
			RunnableShared.getThread(mThreadsShared).start();
		}
	}

    /**
     * This method tells the thread to stop; it does not wait for it to stop.
     */
	public void doStop()
	{
		//These two are cleared together in the synchronized block so that they always change as a pair.
		synchronized (mThreadsShared)
		{
			RunnableShared.setRunnable(mThreadsShared, null);
			RunnableShared.setThread(mThreadsShared, null);
		}
	}

    /**
     * The thread object reference is stored when the thread is started, and null is stored
     * when it is stopped.
     * @return - true if started.
     */
	public boolean isStarted()
	{
		// Reads mThread outside the lock. This stays true from doStart until the next doStop, even
		// after the thread itself has ended.
		return (RunnableShared.getThread(mThreadsShared) != null);
	}

    /**
     * The class that contains the code to run in the thread.
     */
	private static class MyRunnable implements Runnable
	{
		private final WeakReference<SingletonThreadRunner> mOwner;
		private final RunnableShared mThreadsShared;
		private final Object mO;

		public MyRunnable(final SingletonThreadRunner owner, final RunnableShared threadsShared, final Object o)
		{
			// Held weakly so the running thread does not keep the owner reachable. Every loop
			// re-reads it and ends once it has been collected.
			mOwner = new WeakReference<>(owner);
			mThreadsShared = threadsShared;
			mO = o;
		}

        /**
         * This simply loops until we are the only thread running, and we return true when we are the only thread running.
         * @return - true if we are the only thread running.
         */
		private boolean waitForeverAlone()
		{
			boolean amIAlone = false;

			final SingletonThreadRunner owner = mOwner.get();
			if (owner != null)
			{
				//Keep checking until we are alone, the retries are used up, we are no longer
				//the current runnable, or our weak reference to mOwner is null.
				int retriesLeft = Math.max(1, SingletonThreadRunner.getMsToWaitForPreviousThreadToDie(owner)/ SingletonThreadRunner.getMsBetweenRetries(owner));
				boolean amITheLastWithThreadRunning = true;
				final int msOfTest = SingletonThreadRunner.getMsBetweenRetries(owner);
				// Besides running out of checks, the wait also ends as soon as doStop or a newer
				// doStart replaces this runnable.
				while ((!amIAlone) && (--retriesLeft >= 0) && (amITheLastWithThreadRunning) && RunnableShared.getRunnable(mThreadsShared) == this)
				{
					//Do not crash if the owner has gone
					final SingletonThreadRunner tempOwner = mOwner.get();
					if (tempOwner == null)
					{
						amITheLastWithThreadRunning = false;
						// continue re-tests the loop condition, which now fails, so the wait ends
						// with amIAlone false.
						continue;
					}
					synchronized (mThreadsShared)
					{
						amIAlone = (RunnableShared.getThreadsRunning(mThreadsShared) == 1);
					}
					if (!amIAlone)
					{
						try
						{
							Thread.sleep(msOfTest);
						}
						catch(final InterruptedException e) {/* Not fussed about exceptions here */}
					}
				}
			}

			return amIAlone;
		}

		void doMainLoopPart(final OkRunnable mainLoop)
		{
			try
			{
				// Used for both startup and main loop. The given runnable is called repeatedly
				// until it returns false, throws, is replaced, or the owner is collected.
				boolean keepGoing = (RunnableShared.getRunnable(mThreadsShared) == this);
				while (keepGoing && RunnableShared.getRunnable(mThreadsShared) == this)
				{
					//Do not crash if the owner has gone
					final SingletonThreadRunner tempOwner = mOwner.get();
					if (tempOwner == null)
					{
						keepGoing = false;
						continue;
					}
					try
					{
						// An exception here ends only this loop. run() still goes on to the next
						// phase if this runnable is still current.
						keepGoing &= mainLoop.run(keepGoing, mO);
					}
					catch (final Exception e) //Must protect ourselves against failures in the runnables we are given
					{
						Log.w(this.getClass().getName(), "Throwable caught, quitting.", e);
						keepGoing = false;
					}
				}
			}
			catch (final Exception e) //Must protect ourselves against failures anywhere in this design or the runnables we are given.
			{
				Log.w(this.getClass().getName(), "SingletonThreadRunner caught in main thread[1]!", e);
			}
		}

		@Override
		public void run()
		{
			Thread.currentThread().setName("SingletonThreadRunner-MyRunnable");

			//The shutdown runnable is fetched now in case the weakreference mOwner is null later

			final OkRunnable shutdownRunnableTemp = SingletonThreadRunner.getShutdownRunnable(mOwner.get());

			try
			{
				// A fixed 250 ms pause before the first count check, on top of the retry wait.
				Thread.sleep(250); //Give the old thread some time to finish, before we wait to see if it actually has.
			}
			catch(final InterruptedException e) {/* Not fussed about exceptions here */}

			try
			{
				// If the thread is never alone within the retries, startup, main loop and shutdown are
				// all skipped, and only the count is decremented.
				if (waitForeverAlone())
				{
					//Don't spin up at all if we've been stopped
					if (RunnableShared.getRunnable(mThreadsShared) == this)
					{
						final SingletonThreadRunner tempOwner = mOwner.get();
						if (tempOwner != null)
							doMainLoopPart(SingletonThreadRunner.getStartupRunnable(tempOwner));
					}
					//Don't bother with the main loop if we've been stopped
					if (RunnableShared.getRunnable(mThreadsShared) == this)
					{
						final SingletonThreadRunner tempOwner = mOwner.get();
						if (tempOwner != null)
							doMainLoopPart(SingletonThreadRunner.getMainLoopRunnable(tempOwner));
					}
					// (Do the OkRunnable below even if they stopped us, because the other two runnables
					// may never have had the opportunity to run, so things may still need to shut down)
					//Don't protect this
					shutdownRunnableTemp.run(true, mO);
				}
			}
			finally
			{
				synchronized (mThreadsShared)
				{
					// Decremented under the same lock as the increment, so a waiting newer thread can
					// see the count reach 1.
					RunnableShared.setThreadsRunning(mThreadsShared, RunnableShared.getThreadsRunning(mThreadsShared)-1);
				}
			}
		}
	}

    /**
     * A class to store data that the class and the inner thread class share.
     */
    private static class RunnableShared
	{
		private int mThreadsRunning = 0; //To be accessed only by the shared class internals, by the runner all the time, and by running instances of MyRunnable when in the synchronized code block.
		/**
		 * volatile because threads poll it without the lock to notice they have been replaced.
		 */
		private volatile MyRunnable mRunnable = null;
		private Thread mThread = null;

		static MyRunnable getRunnable(final RunnableShared shared) { return shared.mRunnable; }
		static Thread getThread(final RunnableShared shared) { return shared.mThread; }
		static int getThreadsRunning(final RunnableShared shared) { return shared.mThreadsRunning; }
		static void setRunnable(final RunnableShared shared, final MyRunnable runnable) { shared.mRunnable = runnable; }
		static void setThread(final RunnableShared shared, final Thread thread) { shared.mThread = thread; }
		static void setThreadsRunning(final RunnableShared shared, final int threadsRunning) { shared.mThreadsRunning = threadsRunning; }
	}

    /** A helper interface.*/
    public interface OkRunnable
    {
	    /**
	     * A method signature to ask for whether the thing should continue running.
	     * @param shouldContinue - whether the loop is still running.
	     * @param obj - the object passed to doStart().
	     * @return - true to keep running.
	     */
	    boolean run(boolean shouldContinue, final Object obj);}

	/**
	 * @return the mStartupRunnable
	 */
	static OkRunnable getStartupRunnable(final SingletonThreadRunner that)
	{
		return that.mStartupRunnable;
	}

	/**
	 * @return the mMainLoopRunnable
	 */
	static OkRunnable getMainLoopRunnable(final SingletonThreadRunner that)
	{
		return that.mMainLoopRunnable;
	}

	/**
	 * @return the mShutdownRunnable
	 */
	static OkRunnable getShutdownRunnable(final SingletonThreadRunner that)
	{
		return that.mShutdownRunnable;
	}

	/**
	 * @return the mMsToWaitForPreviousThreadToDie
	 */
	static int getMsToWaitForPreviousThreadToDie(final SingletonThreadRunner that)
	{
		return that.mMsToWaitForPreviousThreadToDie;
	}

	/**
	 * @return the mMsBetweenRetries
	 */
	static int getMsBetweenRetries(final SingletonThreadRunner that)
	{
		return that.mMsBetweenRetries;
	}
}
