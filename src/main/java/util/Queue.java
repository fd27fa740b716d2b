/*
 * A FIFO queue built from two stacks: insert pushes onto rear, and get or peek move all of rear
 * onto front only when front is empty, which reverses it so the oldest element is on top.
 */
package util;

import java.util.EmptyStackException;
import java.util.Stack;

import org.eclipse.jdt.annotation.NonNull;

public class Queue<T> 
{
	@NonNull
	Stack<T> front, rear;

	public Queue()
	{
		rear = new Stack<T>();
		front = new Stack<T>();
	}

	public void insert(final T info)
	{
		rear.push(info);
	}
	
	/**
	 * Pushes straight onto front, so this element is the next one get returns.
	 */
	public void insertFront(final T info)
	{
		front.push(info);
	}

	public T get() 
	{
		if (front.isEmpty()) 
		{
			while (!rear.isEmpty())
				front.push(rear.pop());
		}
		try {
		return front.pop();
		} catch (EmptyStackException e) {
			// Reports emptiness as EmptyQueueException instead of EmptyStackException.
			throw new EmptyQueueException();
		}
	}

	// this method removes only the desired object all the others remain untouched
	public synchronized void  removeAll(final T obj) 
	{
		// Each remove call drops one equal element, so looping removes every occurrence.
		while (front.contains(obj))
			front.remove(obj);

		while (rear.contains(obj))
			rear.remove(obj);

	}

	public boolean isEmpty() 
	{
		return (rear.isEmpty() && front.isEmpty());
	}

	public T peek() 
	{
		if (front.isEmpty()) 
		{// shift all from rear to front
			while (!rear.isEmpty())
				front.push(rear.pop());
		}
		try {
		return front.peek();
		}catch (EmptyStackException e) {
			throw new EmptyQueueException();
		}
	}

	public void clear() {
		front.clear();
		rear.clear();
	}

	@Override
	public String toString() // returns the queue as a string
	{
		if (this.front.isEmpty()) 
		{
			while (!this.rear.isEmpty())
				this.front.push(this.rear.pop());
		}
		// A Stack iterates from bottom to top, so reversing puts the head first.
		java.util.List<T> order = new java.util.ArrayList<T>(this.front);
		java.util.Collections.reverse(order);
		return order.toString();
	}
}
