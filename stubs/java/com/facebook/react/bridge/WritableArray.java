/*
 * Stand-in for React Native's WritableArray: keeps the pushed values so the host can read them.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableArray {
  private final List<Double> mValues = new ArrayList<>();

  public void pushDouble(double value) {
    mValues.add(value);
  }

  public int size() {
    return mValues.size();
  }

  public double getDouble(int index) {
    return mValues.get(index);
  }

  @Override
  public String toString() {
    return mValues.toString();
  }
}
