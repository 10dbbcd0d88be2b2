package com.zf;

/**
 * Services that follow the game's activity: the game view calls them on resume, pause and destroy.
 */
public interface LifecycleCallbacks {
	void zOnResume();

	void zOnPause();

	void zOnDestroy();
}
