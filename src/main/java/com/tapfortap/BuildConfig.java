package com.tapfortap;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
