package com.zf;

import com.buongiorno.wrapper.MainApplication;
import com.zf.runtime.Runtimes;
import com.zf.util.AppLogger;
import com.zf3.core.GameContext;
import com.zf3.core.events.ApplicationOnCreateCalled;

import org.greenrobot.eventbus.EventBus;

public class ZApplication extends MainApplication { 
	
	@Override
    public void onCreate() {
        super.onCreate();
        
        // The application is attached before Runtimes.initialize and before
        // ApplicationOnCreateCalled is posted, so both can reach it.
        GameContext.getInstance().attachApplication(this);
               
        Runtimes.initialize();
        // A thread that dies of an uncaught exception reaches the controller's recoveries.
        Thread.setDefaultUncaughtExceptionHandler(new DeadThreadController());
        EventBus.getDefault().post(new ApplicationOnCreateCalled());
    }
	
	@Override
	public void onLowMemory() {
		// The registered component callbacks, such as LowMemoryListener, hear of it too.
		super.onLowMemory();
		AppLogger.log("ZApplication", "WARNING: MEMORY IS LOW");
	}
	
}
