/*
 * Stand-in for the crash reporting kit, which no package registry serves: the app only creates it
 * and hands it to Fabric.with. It reports nothing.
 */
package com.crashlytics.android;

public class Crashlytics {
}
