/*
 * Wraps a BinaryHeap as a blocking priority queue guarded by this object's monitor: producers call
 * add, put or enqueue, which wake waiting threads, and consumers call waitForElement and then
 * take. startTime holds the elapsed time at which the first element other than a LOWEST-priority
 * Event2 arrived after the queue was last found empty or a LOWEST event was taken.
 */
package com.torrazo.richclient.monitor;

import com.torrazo.richclient.events.Event2;
import com.torrazo.util.GeneralUtils;
import com.torrazo.util.enums.Priority;

public class WaitingHeapQueue {

	private BinaryHeap heap;
	private long startTime;

	public WaitingHeapQueue() {
		heap = new BinaryHeap();
	}

	private boolean isLowest(Object e) {
        return e instanceof Event2 && ((Event2) e).getPriority() == Priority.LOWEST;
    }

    public boolean add(Object e) {
		synchronized (this) {
			if (e == null) {
				// A null element is rejected with a checked Exception thrown through sneakyThrow,
				// so callers get it without a throws clause.
				throw sneakyThrow(new Exception());
			}

			synchronized (this) {
                try {
					boolean result = heap.add(e);

					if (startTime == 0 && !isLowest(e)) {
						startTime = GeneralUtils.getElapsedTime();
					}
					GeneralUtils.assertTrue(result); 
					notifyAll();
				} catch (Exception e1) {
					// heap.add throws when the array cannot grow further; that case is reported as
					// false.
					return false;
				}
			}
			return true;
		}

	}


	public void put(Object e) {
		add(e);
	}

	public void enqueue(Object e) {
		add(e);
	}

	/**
	 * The next element that take() would return, left in the queue; null when it is empty.
	 */
	public Object peek() {
		synchronized (this) {
			return heap.peek();
		}
	}

	public int getCount() {
		synchronized (this) {
			return heap.size();
		}
	}

	/**
	 * Wakes the threads that wait on the queue, so that they look at it again.
	 */
	public void activate() {
		synchronized (this) {
			notifyAll();
		}
	}



	public void waitForElement() {
		synchronized (this) {
			try {
				if (heap.size() == 0) { // empty heap
					startTime = 0;
				}

				// The loop sends a thread back to waiting after activate() or any other wakeup
				// that finds the heap still empty.
				while (heap.size() == 0) {
					wait();
				}

			} catch (InterruptedException e) {
				// Passes one wakeup on to another waiter before failing.
				notify();
				throw new Error("In waitForElement");
			}
		}
	}

	
	public long getStartTime() {
		synchronized (this) {
			return (startTime);
		}
	}

	public Object take() {
		synchronized (this) {
			synchronized (this) {
				Object res = heap.poll();
				if (isLowest(res)) {
					startTime = 0;
				}
				return res;
			}
		}
	}

	public void clear() {
		synchronized (this) {
			synchronized (this) {
				heap.clear();
			}
		}
	}

	public boolean isEmpty() {
		synchronized (this) {
			synchronized (this) {
				return (heap.isEmpty());
			}
		}
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
