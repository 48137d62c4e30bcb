/* Stand-in for Crashlytics, which no registry serves: reports nothing. */
package com.crashlytics.android;

public class Crashlytics {
}
