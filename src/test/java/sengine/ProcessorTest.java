package sengine;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Tasks as the texture loaders run them, on the updating thread. */
public class ProcessorTest {

	@Test(timeout = 10000)
	public void aTaskWhoseCompletionThrowsEndsAndRaisesItsError() {
		Processor processor = new Processor(1, "ProcessorTest", Thread.NORM_PRIORITY, 0);
		Processor.Task task = new Processor.Task(processor) {
			protected void prepareSync() { }
			protected void processAsync() { }
			protected boolean completeSync() { throw new IllegalStateException("broken"); }
		};
		task.start();
		try {
			processor.updateFinish();
			fail("The error must reach the updater");
		} catch (Processor.TaskException e) {
			assertSame(task, e.t);
		}
		// Nothing is left to do, and waiting on the task raises its error again.
		processor.updateFinish();
		try {
			task.finish();
			fail("finish must raise the error");
		} catch (Processor.TaskException e) {
			assertSame(task, e.t);
		}
		processor.release();
	}
}
