/*
 * Stand-in for React Native's ViewManager: a type only, for ReactPackage.createViewManagers.
 */
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
