// Stand-in for the Arduino core, to build and run a sketch written by ute (--arduino) on the host
// with g++ (the board itself is a device and is not rebuilt): only what the sketch and its
// eventpool.hh use. See main.cpp.
#ifndef ARDUINO_H
#define ARDUINO_H

// Milliseconds since the start
unsigned long millis();

void setup();
void loop();

#endif
