package de.renvatix.BetonTester;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
