/*
 * Stand-in for ARCore's Session, which is not served here: CamDevice only carries it for the
 * caller, so it is a plain type.
 */
package com.google.ar.core;

public class Session {
}
