// Stand-in for the Arduino core (see Arduino.h): millis() from the host's clock, and a main that
// calls setup() and then loop() until nothing can happen any more: a loop() in which no object
// polled an event while no timer runs. It then prints how many events were handled.
#include <chrono>
#include <cstdio>

#include "Arduino.h"
#include "eventpool.hh"

static const std::chrono::steady_clock::time_point started = std::chrono::steady_clock::now();

unsigned long millis() {
  return std::chrono::duration_cast<std::chrono::milliseconds>(std::chrono::steady_clock::now() - started).count();
}

int main() {
  setup();
  while (true) {
    unsigned long polled = runtime::eventpool::polled();
    loop();
    if (runtime::eventpool::polled() == polled && runtime::eventpool::runningtimers() == 0) {
      break;
    }
  }
  std::printf("%lu events handled in %lu ms\n", runtime::eventpool::polled(), millis());
  return 0;
}
