/*
 * Runs tasks through three phases: a synchronous prepare step, an optional background step on a
 * fixed thread pool, and a synchronous completion step repeated until it reports done. Task.start
 * queues a task in concurrentList. updateSingle, called repeatedly from one thread, prepares it,
 * parks it in dependentList while it has dependencies, sends async work to the executor, and
 * completes tasks that pool threads hand back through finishingList. The tasks counter of started
 * but incomplete tasks decides when updating stops, and Task.finish drives one task to completion
 * on the calling thread.
 */
package sengine;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

public class Processor {
	/**
	 * Subclasses implement the three phases; completeSync returns false to be called again on a
	 * later pass.
	 */
	public static abstract class Task {
		public final Processor processor;
		protected boolean async = false;

		boolean started = false;
		boolean asyncExecuted = false;
		boolean isComplete = false;

		/**
		 * A failure from any phase is stored here and thrown by finish once the task is complete.
		 */
		TaskException e = null;

		ArrayList<Task> dependencies = null;

		protected Task(Processor processor) {
			if (processor == null)
				throw new IllegalArgumentException("Processor cannot be null");

			this.processor = processor;
		}

		protected Task() {
			this(Sys.processor);
		}

		protected void addDependency(Task t) {
			if (dependencies == null)
				dependencies = new ArrayList<Task>();

			dependencies.add(t);

			// A dependency added after start is queued at once instead of waiting for a later
			// start.
			if (started)
				t.start();
		}

		public void start() {
			if (started)
				return;

			started = true;

			processor.tasks++;
			processor.concurrentList.add(this);

			if (dependencies != null && dependencies.size() > 0) {
				for (Task t : dependencies)
					t.start();
			}
		}

		/**
		 * Pumps the processor until this task completes or no tasks remain.
		 */
		void bruteForceFinish() {
			while (processor.updateSingle(true) && !isComplete);
		}

		public void finish() {
			if (isComplete) {
				if (e != null)
					throw e;

				return;
			} else if (asyncExecuted) {
				bruteForceFinish();
				return;
			}

			if (started) {
				// A failed removal means updateSingle has already taken the task, so it is left to
				// the normal pipeline.
				if (!processor.concurrentList.remove(this)) {
					bruteForceFinish();
					return;
				}
			} else {
				processor.tasks++;
				started = true;
			}

			if (!processor.prepareTaskSync(this))
				bruteForceFinish();
			else if (async) {
				try {
					processAsync();
				} catch (Exception e) {
					this.e = processor.new TaskException(this, e);
				}
			}

			// Each unfinished pass also re-adds the task to finishingList; updateSingle later
			// skips those entries because isComplete is set.
			while (!isComplete)
				processor.completeTaskSync(this);
		}

		protected abstract void prepareSync();

		protected abstract void processAsync();

		protected abstract boolean completeSync();
	}

	static final String TAG = "Processor";

	public class TaskException extends RuntimeException {
		private static final long serialVersionUID = 5436118074456361659L;

		public final Task t;

		private TaskException(Task t, Exception e) {
			super("Exception occured in task " + t + " with " + e, e);

			this.t = t;
		}
	}

	final LinkedList<Task> concurrentList = new LinkedList<Task>();
	final ArrayList<Task> dependentList = new ArrayList<Task>();
	/**
	 * Thread-safe because pool threads add tasks after processAsync.
	 */
	final ConcurrentLinkedQueue<Task> finishingList = new ConcurrentLinkedQueue<Task>();

	int tasksInAsync = 0;
	int tasks = 0;

	/**
	 * Set to false whenever a task completes while others are still outstanding, so the next
	 * update rescans dependentList.
	 */
	boolean dependentsRefreshed = false;

	public final int numThreads;

	public final ThreadGroup group;
	public final ExecutorService executor;

	public Processor(int numThreads, final String threadTag, final int priority, final int stackSize) {
		if (numThreads < 1)
			numThreads = 1;

		this.numThreads = numThreads;

		this.group = new ThreadGroup(Thread.currentThread().getThreadGroup(), threadTag);
		this.executor = Executors.newFixedThreadPool(numThreads, new ThreadFactory() {
			int count = 0;

			@Override
			public Thread newThread(Runnable r) {
				count++;

				// Threads are named threadTag-1, threadTag-2 and so on. Daemon threads do not keep
				// the JVM alive.
				Thread t = new Thread(group, r, threadTag + "-" + count, stackSize);
				t.setDaemon(true);
				t.setPriority(priority);

				return t;
			}
		});
	}

	boolean prepareTaskSync(final Task t) {
		try {
			t.prepareSync();
		} catch (Exception e) {
			t.e = new TaskException(t, e);
			// With e set, completeTaskSync marks the task complete and throws its TaskException to
			// the caller.
			completeTaskSync(t);
		}

		if (t.dependencies != null && t.dependencies.size() > 0) {
			dependentList.add(t);

			return false;
		}

		return true;
	}

	boolean processTaskAsync(final Task t) {
		if (t.async) {
			t.asyncExecuted = true;
			tasksInAsync++;

			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						t.processAsync();
					} catch (Exception e) {
						t.e = new TaskException(t, e);
					}

					finishingList.add(t);
				}
			});

			return true;
		}

		return false;
	}

	/**
	 * Either marks the task complete or re-queues it in finishingList when completeSync returns
	 * false; returns whether tasks remain.
	 */
	boolean completeTaskSync(Task t) {
		try {
			if (t.e != null || t.completeSync())
				t.isComplete = true;
			else {
				finishingList.add(t);
				return true;
			}
		} catch (Exception e) {
			t.e = new TaskException(t, e);
			t.isComplete = true;
		} finally {
			if (t.isComplete) {
				if (t.asyncExecuted)
					tasksInAsync--;

				tasks--;
				dependentsRefreshed = tasks == 0;
			}
		}

		if (t.e != null)
			throw t.e;

		return tasks > 0;
	}

	public void updateFinish() {
		while (updateSingle(true));
	}

	/**
	 * Keeps stepping until work runs out (false) or the elapsed time exceeds seconds (true); with
	 * seconds 0.005 it stops after the first step that ends past 5 ms.
	 */
	public boolean update(float seconds) {
		long now = System.nanoTime();

		while (updateSingle(true)) {
			double d = (System.nanoTime() - now) / 1000000000d;

			if (d > seconds)
				return true;
		}

		return false;
	}

	public boolean updateSingle() {
		return updateSingle(false);
	}

	/**
	 * Does at most one completion per call, trying new tasks first, then returned async work, then
	 * the dependent scan; it yields when waitOnNeverExec is set and nothing was ready.
	 */
	public boolean updateSingle(boolean waitOnNeverExec) {
		if (tasks == 0)
			return false;

		Task t;

		while ((t = concurrentList.poll()) != null) {
			// Async tasks are dispatched and the loop moves on; tasks parked for dependencies are
			// skipped.
			if (prepareTaskSync(t) && !processTaskAsync(t))
				return completeTaskSync(t);
		}

		while ((t = finishingList.poll()) != null) {
			if (!t.isComplete)
				return completeTaskSync(t);
		}

		if (!dependentsRefreshed) {
			if (dependentList.size() > 0) {
				for (int c = 0; c < dependentList.size(); c++) {
					t = dependentList.get(c);

					boolean allComplete = true;

					for (Task d : t.dependencies) {
						if (!d.isComplete) {
							allComplete = false;
							break;
						} else if (d.e != null) {
							dependentList.remove(c);
							// A failed dependency fails the dependent, with the dependency's
							// exception as cause.
							t.e = new TaskException(t, d.e);
							throw t.e;
						}
					}

					if (allComplete) {
						dependentList.remove(c);
						// Steps back because removal shifts later entries down.
						c--;

						if (!processTaskAsync(t))
							return completeTaskSync(t);
					}
				}
			}

			dependentsRefreshed = true;
		}

		if (waitOnNeverExec)
			Thread.yield();

		return true;
	}

	public Processor() {
		this(Runtime.getRuntime().availableProcessors(), "Processor", Thread.NORM_PRIORITY, 0);
	}

	public <T> T run(FutureTask<T> task) {
		// A pool thread runs the task itself instead of submitting it and blocking on its own
		// pool.
		if (Thread.currentThread().getThreadGroup() == group)
			task.run();
		else
			executor.submit(task);

		try {
			return task.get();
		} catch (InterruptedException e) {
			throw new RuntimeException("Task interrupted: " + e, e);
		} catch (ExecutionException e) {
			throw new RuntimeException("Task execution exception: " + e, e);
		}
	}

	/**
	 * Drains all outstanding tasks before shutting the pool down.
	 */
	public void release() {
		updateFinish();
		executor.shutdown();
	}
}
