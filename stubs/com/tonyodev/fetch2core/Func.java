// Stand-in for the Fetch download manager (not served by the registry).
package com.tonyodev.fetch2core;

/** Callback receiving one result. */
public interface Func<R> {

    void call(R result);
}
