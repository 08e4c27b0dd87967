/*
 * Callback type with a single onUpdate hook; SplashScreen passes a list of these to
 * CheckForUpdates.
 */
package com.welsafen.wififinder;

abstract class UpdateListener {
    public abstract void onUpdate();
}
