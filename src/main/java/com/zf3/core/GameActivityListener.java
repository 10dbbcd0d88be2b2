package com.zf3.core;

import com.zf3.core.events.GameActivityOnDestroyCalled;
import com.zf3.core.events.GameActivityOnPauseCalled;
import com.zf3.core.events.GameActivityOnResumeCalled;

import org.greenrobot.eventbus.Subscribe;

public class GameActivityListener {
    /**
     * Each new instance hands itself to the shared bus through register as soon as it is built.
     */
    public GameActivityListener() {
        GameContext.getInstance().getEventBus().register(this);
    }

    @Subscribe
    public void gameActivityOnDestroy(GameActivityOnDestroyCalled event) {
        // On activity destroy the instance passes itself to unregister on the same bus.
        GameContext.getInstance().getEventBus().unregister(this);
    }

    @Subscribe
    public void gameActivityOnPause(GameActivityOnPauseCalled event) {
    }

    @Subscribe
    public void gameActivityOnResume(GameActivityOnResumeCalled event) {
    }
}
