// Runtime of the Arduino code written by ute (--arduino): the event pool of an object with a state
// machine. Written beside the sketch; needs millis() from the Arduino core.
#ifndef EVENTPOOL_HH
#define EVENTPOOL_HH

#include <Arduino.h>
#include <assert.h>

namespace runtime {

  // An event: its number in the receiving class and its arguments
  class event {
  public:
    int id;
    int* params;
  };

  // A ring buffer of events; an event sent to a full queue is dropped
  class queue {
  public:
    queue(int capacity, int maxparams) : capacity(capacity), size(0), first(0) {
      events = new event[capacity + 1];
      for (int i = 0; i <= capacity; i++) {
        events[i].params = new int[maxparams + 1];
      }
    }

    // The event appended, or the spare slot when the queue is full
    event* push(int id) {
      event* e = &events[capacity];
      if (size < capacity) {
        e = &events[(first + size) % capacity];
        size++;
      }
      e->id = id;
      return e;
    }

    event* front() {
      return &events[first];
    }

    void pop() {
      first = (first + 1) % capacity;
      size--;
    }

    // Takes every event with the number out, keeping the order of the others
    void remove(int id) {
      int kept = 0;
      for (int i = 0; i < size; i++) {
        event e = events[(first + i) % capacity];
        if (e.id != id) {
          events[(first + i) % capacity] = events[(first + kept) % capacity];
          events[(first + kept) % capacity] = e;
          kept++;
        }
      }
      size = kept;
    }

    int capacity;
    int size;

  private:
    int first;
    event* events;
  };

  // The events of one object: an external queue (signals and calls), an internal one (completion
  // events), a deferred one, the completed flags and the timers. poll() hands out the next event:
  // internal before deferred (those not deferred again since an event was last chosen) before
  // timed out timers before external; handled() ends it.
  class eventpool {
  public:
    eventpool(int maxparams, int external, int deferred, int internal, int completions, int timers)
        : maxparams(maxparams), timers(timers), external(external, maxparams), deferred(deferred, maxparams),
          internal(internal, maxparams), redeferred(0), source(nullptr), deferring(false) {
      completed = new bool[completions + 1];
      for (int i = 0; i <= completions; i++) {
        completed[i] = false;
      }
      timerids = new int[timers + 1];
      starts = new unsigned long[timers + 1];
      delays = new unsigned long[timers + 1];
      running = new bool[timers + 1];
      fired = new bool[timers + 1];
      for (int i = 0; i <= timers; i++) {
        running[i] = false;
        fired[i] = false;
      }
      timeout.params = new int[maxparams + 1];
      held.params = new int[maxparams + 1];
    }

    // A new external event, whose arguments the caller fills in
    event* send(int id) {
      return external.push(id);
    }

    event* poll() {
      source = nullptr;
      deferring = false;
      if (internal.size > 0) {
        source = &internal;
      } else if (deferred.size > redeferred) {
        source = &deferred;
      } else {
        for (int i = 0; i < timers; i++) {
          if (running[i] && !fired[i] && millis() - starts[i] >= delays[i]) {
            fired[i] = true;
            runningtimers()--;
            polled()++;
            timeout.id = timerids[i];
            return &timeout;
          }
        }
        if (external.size > 0) {
          source = &external;
        }
      }
      if (source == nullptr) {
        return nullptr;
      }
      polled()++;
      return source->front();
    }

    void handled() {
      if (source != nullptr) {
        source->pop();
      }
      if (deferring) {
        copy(held, *deferred.push(held.id));
        redeferred++;
      }
      source = nullptr;
      deferring = false;
    }

    // The event handled is put into the deferred queue when handled
    void defer() {
      copy(source != nullptr ? *source->front() : timeout, held);
      deferring = true;
    }

    // An event was chosen: the deferred events may be tried again
    void chosen() {
      redeferred = 0;
    }

    void complete(int id) {
      internal.push(id);
    }

    void uncomplete(int id) {
      internal.remove(id);
    }

    void start(int timer, int id, unsigned long delay) {
      if (!running[timer] || fired[timer]) {
        runningtimers()++;
      }
      timerids[timer] = id;
      starts[timer] = millis();
      delays[timer] = delay;
      running[timer] = true;
      fired[timer] = false;
    }

    void stop(int timer) {
      if (running[timer] && !fired[timer]) {
        runningtimers()--;
      }
      running[timer] = false;
      fired[timer] = false;
    }

    bool timedout(int timer) {
      return running[timer] && fired[timer];
    }

    // Over all pools: the events handed out so far and the timers running
    static unsigned long& polled() {
      static unsigned long count = 0;
      return count;
    }

    static int& runningtimers() {
      static int count = 0;
      return count;
    }

    bool* completed;

  private:
    void copy(event& from, event& to) {
      to.id = from.id;
      for (int i = 0; i < maxparams; i++) {
        to.params[i] = from.params[i];
      }
    }

    int maxparams;
    int timers;
    queue external;
    queue deferred;
    queue internal;
    int redeferred;
    queue* source;
    bool deferring;
    event timeout;
    event held;
    int* timerids;
    unsigned long* starts;
    unsigned long* delays;
    bool* running;
    bool* fired;
  };

}

#endif /*EVENTPOOL_HH*/
