/*
 * Checks that Queue returns elements oldest first, even when inserts come between removals, and
 * that get on an empty queue throws.
 */
package util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class QueueTest {
   @Test
   void takesTheOldestFirst() {
      Queue<Integer> queue = new Queue<Integer>();
      queue.insert(1);
      queue.insert(2);
      queue.insert(3);
      // peek shows the head without removing it, so the next get still yields 1.
      assertEquals(1, queue.peek());
      assertEquals(1, queue.get());
      queue.insert(4);
      assertEquals(2, queue.get());
      assertEquals(3, queue.get());
      assertEquals(4, queue.get());
      assertThrows(EmptyQueueException.class, queue::get);
   }
}
