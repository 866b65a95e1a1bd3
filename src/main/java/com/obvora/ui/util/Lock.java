package com.obvora.ui.util;

/**
 * Re-entrant read/write lock. Any hold a thread takes while it owns the write lock counts as a
 * write hold; a thread holding the only read hold may take the write lock. release drops the
 * calling thread's latest hold, whichever mode it was taken in.
 */
public class Lock {
	private Thread writer;
	private int writeHolds;
	private Thread[] readers;
	private int[] readHolds;
	private int readerCount;

	/**
	 * @param size initial size of the per-thread reader table
	 */
	public Lock(int size) {
		readers = new Thread[size];
		readHolds = new int[size];
	}

	public synchronized void acquireWrite() {
		Thread me = Thread.currentThread();
		if (writer != me) {
			while (writer != null || hasOtherReaders(me)) {
				waitForChange();
			}
			writer = me;
		}
		writeHolds++;
	}

	public synchronized void acquireRead() {
		Thread me = Thread.currentThread();
		if (writer == me) {
			writeHolds++;
			return;
		}
		while (writer != null) {
			waitForChange();
		}
		addRead(me);
	}

	/**
	 * Never blocks: takes a read hold unless another thread holds the write lock.
	 */
	public synchronized boolean tryLock() {
		Thread me = Thread.currentThread();
		if (writer == me) {
			writeHolds++;
			return true;
		}
		if (writer != null) {
			return false;
		}
		addRead(me);
		return true;
	}

	public synchronized void release() {
		Thread me = Thread.currentThread();
		if (writer == me) {
			if (--writeHolds == 0) {
				writer = null;
				notifyAll();
			}
			return;
		}
		int i = indexOf(me);
		if (i >= 0 && --readHolds[i] == 0) {
			readerCount--;
			readers[i] = readers[readerCount];
			readHolds[i] = readHolds[readerCount];
			readers[readerCount] = null;
			notifyAll();
		}
	}

	private void addRead(Thread me) {
		int i = indexOf(me);
		if (i < 0) {
			if (readerCount == readers.length) {
				Thread[] t = new Thread[readerCount * 2];
				int[] h = new int[readerCount * 2];
				System.arraycopy(readers, 0, t, 0, readerCount);
				System.arraycopy(readHolds, 0, h, 0, readerCount);
				readers = t;
				readHolds = h;
			}
			i = readerCount++;
			readers[i] = me;
			readHolds[i] = 0;
		}
		readHolds[i]++;
	}

	private int indexOf(Thread t) {
		for (int i = 0; i < readerCount; i++) {
			if (readers[i] == t) {
				return i;
			}
		}
		return -1;
	}

	private boolean hasOtherReaders(Thread me) {
		return readerCount > 1 || (readerCount == 1 && readers[0] != me);
	}

	private void waitForChange() {
		try {
			wait();
		} catch (InterruptedException e) {
		}
	}
}
