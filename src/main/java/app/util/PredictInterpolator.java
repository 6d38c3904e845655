/*
 * Produces a progress value from 0 to 1 over time toward a duration that keeps being predicted.
 * start sets time zero. setPoint revises the duration from an observed elapsed time and fractional
 * position. stop fixes it at the actual end plus 500. interpolate advances lastValue toward 1 over
 * the remaining time, and while not stopped it adds 2000 whenever the end is within 1000 of now.
 * Call start before stop or setPoint, since both use startTime.
 */
package app.util;

import il.co.eltevik.lupagroupa.Loggy;

public class PredictInterpolator {
  public long startTime;
  public long stopTime;
  public long duration;
  public long lastTime; // is updated by interpolate
  public float lastValue; // is updated by interpolate

  public PredictInterpolator(long duration) {
    this.duration = duration;
  }

  public void start(long startTime) {
    this.startTime = startTime;
    Loggy.debug("PredictInterpolator", "start " + startTime);
  }

  public void stop(long endTime) {
    this.stopTime = endTime;
    this.duration = endTime - startTime + 500;
    Loggy.debug("PredictInterpolator", "stop " + duration);
  }

  public void setPoint(long drawTime, float position) {
    long elapsedTime = (drawTime - startTime);
    // Projects the total time from one point: 1000 elapsed at position 0.25 gives 4000. If that is
    // no later than lastTime, 500 past lastTime is used instead.
    long elapsedDuration = (long)((double)elapsedTime / position);
    if (elapsedDuration <= lastTime) {
      duration = lastTime + 500;
    } else {
      duration = elapsedDuration;
    }
    Loggy.debug("PredictInterpolator", "setPoint " + elapsedTime + " " + position + " " + duration);
  }

  public boolean isFinished() {
    return lastValue >= 1.f;
  }

  public float interpolate(long drawTime) {
    long elapsedTime = (drawTime - startTime);
    if (elapsedTime == lastTime) {
      // same time as the last call
      return lastValue;
    }
    if (lastTime >= duration) {
      return 1.f;
    }
    // Example: duration 3000 at elapsed 2500 grows to 5000, but only while stop has not been
    // called.
    if (duration < elapsedTime + 1000 && stopTime == 0) {
      // extend the predicted duration
      duration += 2000;
      Loggy.debug("PredictInterpolator", "extra " + duration);
    }
    // Covers the remaining distance in proportion to time. From lastValue 0 and lastTime 0 with
    // duration 3000, elapsed 1000 gives 1/3; then elapsed 2000 gives 1/3 + (2/3)(1000/2000) = 2/3.
    float value = lastValue + (float) ((1. - lastValue) * (elapsedTime - lastTime) / (duration - lastTime));
    if (value > 1.f) {
      value = 1.f;
    }
    lastTime = elapsedTime;
    lastValue = value;
    return value;
  }
}
