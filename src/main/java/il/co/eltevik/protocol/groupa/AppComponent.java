/*
 * Interface through which code obtains shared app-wide services, each by its own getter, along
 * with one string token; setToken is the only mutator it declares, so everything else is read-only
 * from a caller's view.
 */
package il.co.eltevik.protocol.groupa;

import photos.network.GooglePhotosProtocol;

import il.co.eltevik.image.ImageLoaderFactory;
import il.co.eltevik.lupagroupa.CrashlyticsLogger;

import instagram.Database;

import media.cache.FileManager;

/**
 * Common app component.
 */
public interface AppComponent
{
    CrashlyticsLogger getCrashReporter();
    Database getDatabase();
    FileManager getAnalytics();
    ImageLoaderFactory getImageLoaderFactory();
    LupaGroupaProtocol getProtocol();
    GooglePhotosProtocol getUserSettings();
    String getToken();
    void setToken(String token);
}
