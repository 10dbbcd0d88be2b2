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
        EventBus.getDefault().post(new ApplicationOnCreateCalled());
        
        super.onCreate();

    }
	
	@Override
	public void onLowMemory() {
		AppLogger.log("ZApplication", "WARNING: MEMORY IS LOW");
	}
	
}
