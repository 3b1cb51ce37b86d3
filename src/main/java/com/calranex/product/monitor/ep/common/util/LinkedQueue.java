package com.calranex.product.monitor.ep.common.util;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bounded queue between the threads that produce records and the one writer thread that takes
 * them. A producer never waits: put on a full queue fails, and the caller drops the record.
 */
public class LinkedQueue<T> {

	private final LinkedBlockingQueue<T> queue;

	public LinkedQueue(int capacity) {
		queue = new LinkedBlockingQueue<T>(capacity);
	}

	/**
	 * @throws InterruptedException when the queue is full (the element is not added)
	 */
	public void put(T element) throws InterruptedException {
		if (!queue.offer(element)) {
			throw new InterruptedException("The queue is full, capacity " + (queue.size() + queue.remainingCapacity()));
		}
	}

	/**
	 * Waits until an element is there; an interrupt ends the wait with InterruptedException.
	 */
	public T take() throws InterruptedException {
		return queue.take();
	}

	public int getLength() {
		return queue.size();
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}
}
