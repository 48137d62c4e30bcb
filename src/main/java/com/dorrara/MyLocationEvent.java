/*
 * An empty marker posted on EventBus each time the stored location changes.
 */
package com.dorrara;

public class MyLocationEvent {
}
