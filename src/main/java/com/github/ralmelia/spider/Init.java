package com.github.ralmelia.spider;

import android.app.Application;

/** Holds the process's Application, which the host creates. */
public class Init {
    /**
     * Static and mutable; null until something assigns it.
     */
    public static Application application;
}
