/*
 * Bridges an Android GLSurfaceView renderer to a native engine. Touch input given to onTouchEvent
 * is filtered per pointer into TouchSequence queues, and accelerometer readings are remapped into
 * a shared array. Each onDrawFrame then drains the queues, forwards the touches and the latest
 * accelerometer vector to native code, and draws with the milliseconds elapsed since the previous
 * frame. The touch queues and frame timing fields are static, so every renderer instance shares
 * them. Native view creation happens on the first drawn frame, after onSurfaceCreated and
 * onSurfaceChanged have already reached native code.
 */
package com.zf;

import android.content.res.AssetManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class ZRenderer implements GLSurfaceView.Renderer{

	protected static final int MAX_TOUCHES = 5;
	/**
	 * One queue per MotionEvent pointer id; addEventToTouchSequences drops ids at or above
	 * MAX_TOUCHES.
	 */
	protected static TouchSequence[] touchsequences;
    protected float[] accelerometerValues = new float[] {0f, 0f, 0f};

    protected static final boolean delayedDebug = false;
    protected static final int delayedFrames = 200;

	/**
	 * Start time of the current frame; drawFrame measures its sleep from it, and oldmills keeps
	 * the previous value so dt is their difference.
	 */
	static long mills;
	static long oldmills;
    static long dt;
    /**
     * Integer division gives 16 ms for the default; it only matters once MAX_FPS drops below 60.
     */
    protected static long FRAME_LENGTH = 1000 / 62;
    protected static int MAX_FPS = 62;
	
	/**
	 * Per-pointer queue that keeps events in a DOWN, MOVE..., UP or CANCEL order between frames;
	 * every method synchronizes on the sequence so enqueueing and draining from different threads
	 * see one queue.
	 */
	static class TouchSequence {
		enum TouchAction {
			DOWN,
			MOVE,
			UP,
			CANCEL
		}
		class TouchEvent {
			public TouchAction action;
			public float x;
			public float y;
			TouchEvent(TouchAction action, float x, float y) {
				this.action = action;
				this.x = x;
				this.y = y;
			}
			void setPosition(float x, float y) {
				this.x = x;
				this.y = y;
			}
		}
		/**
		 * Action the queue continues from once drained; it starts as UP so the first accepted
		 * event must be a DOWN.
		 */
		TouchAction lastAction;
		LinkedList<TouchEvent> events;
		public TouchSequence() {
			lastAction = TouchAction.UP;
			events = new LinkedList<TouchEvent>();
		}
		
		/**
		 * Checks each event against the last queued action, or lastAction when the queue is empty:
		 * DOWN only after UP or CANCEL, MOVE, UP and CANCEL only after DOWN or MOVE. A MOVE that
		 * follows a still-queued MOVE just updates its position, so DOWN, MOVE(1,1), MOVE(2,2)
		 * queues DOWN then MOVE(2,2); a MOVE after a drain that ended in MOVE is appended.
		 */
		public synchronized void enqueue(TouchAction action, float x, float y) {
			TouchAction lastEffectiveAction = events.isEmpty() ? lastAction : events.getLast().action;
			switch (action) {
			case DOWN:
				if (lastEffectiveAction == TouchAction.UP ||
					lastEffectiveAction == TouchAction.CANCEL) {
					events.addLast(new TouchEvent(action, x, y));
				}
				break;
			case MOVE:
				if (lastEffectiveAction == TouchAction.MOVE && !events.isEmpty()) {
					events.getLast().setPosition(x, y);
				} else if (lastEffectiveAction == TouchAction.DOWN ||
							lastEffectiveAction == TouchAction.MOVE) {
					events.addLast(new TouchEvent(action, x, y));
				}
				break;
			case UP:
				if (lastEffectiveAction == TouchAction.DOWN ||
					lastEffectiveAction == TouchAction.MOVE) {
					events.addLast(new TouchEvent(action, x, y));
				}
				break;
			case CANCEL:
				if (lastEffectiveAction == TouchAction.DOWN ||
					lastEffectiveAction == TouchAction.MOVE) {
					events.addLast(new TouchEvent(action, x, y));
				}
				break;
			}
		}
		/**
		 * Ends an active touch at a far off-screen position; if the pointer is already up or
		 * cancelled, enqueue ignores it.
		 */
		public synchronized void cancelTouch() {
			enqueue(TouchAction.CANCEL, -1000000, -1000000);
		}
		
		public synchronized void clearQueue() {
			events.clear();
		}
		
		/**
		 * Copies the pending events and records the final action in lastAction so the next enqueue
		 * continues from it; the queue must be non-empty, which onDrawFrame ensures with
		 * hasEvents.
		 */
		public synchronized List<TouchEvent> drainEvents() {
			List<TouchEvent> ret = (List<TouchEvent>) events.clone();
			lastAction = events.getLast().action;
			events.clear();
			return ret;
		}
		
		/**
		 * Mostly for debugging, get a user readable queue
		 */
		@Override
		public synchronized String toString() {
			String ret = lastAction.toString() + ":";
			for (TouchEvent e : events) {
				ret += e.action.toString() + "->";
			}
			return ret;
		}
		
		public synchronized boolean hasEvents() {
			return !events.isEmpty();
		}
		
	}
	
	static {
		// Filled once at class load so each pointer slot holds a sequence before any touch
		// arrives.
		touchsequences = new TouchSequence[MAX_TOUCHES];
		for (int i = 0; i < MAX_TOUCHES; ++i)
			touchsequences[i] = new TouchSequence();
	}
	
	public int width;
	public int height;
	
	public AssetManager assetManager;
	public ZJNIManager jniManager;
    
    /**
     * Transform sensor accelerometer data from screen to canonical coordinates
     */
    static void canonicalOrientationToScreenOrientation(int screenRotation, float[] screenOrientation, float[] canonicalOrientation) {

    	// sign array intended for mapping screen orientation sensor data to canonical orientation
    	int[][] signMap = {
    	/*                                 xs ys xi yi*/
    			/* ROTATION_0 */			{+1,-1,0, 1},
    			/* ROTATION_90 */			{-1,-1,1, 0},
    			/* ROTATION_180 */			{-1,+1,0, 1},
    			/* ROTATION_270 */			{+1,+1,1, 0},
    	};
    	
    	// Each row gives two signs and two source axes: rotation 0 yields x = screen[0], y =
    	// -screen[1], and rotation 1 yields x = -screen[1], y = -screen[0]. Z is copied unchanged,
    	// and screenRotation outside 0 to 3 makes the row lookup throw.
    	canonicalOrientation[0] = signMap[screenRotation][0]*screenOrientation[signMap[screenRotation][2]];
    	canonicalOrientation[1] = signMap[screenRotation][1]*screenOrientation[signMap[screenRotation][3]];
    	canonicalOrientation[2] = screenOrientation[2];
    }

    /**
     * Queues a CANCEL on every pointer with an active touch; idle pointers stay unchanged.
     */
    public void cancelAllTouches() {
		for (int i = 0; i < MAX_TOUCHES; ++i) {
			touchsequences[i].cancelTouch();
		}
	}
	
	/**
	 * Drops pending events but keeps lastAction, so the next accepted event still depends on the
	 * state left by the last drain.
	 */
	public void clearTouchQueue() {
		for (int i = 0; i < MAX_TOUCHES; ++i) {
			touchsequences[i].clearQueue();
		}
	}
	

    private native void nativeDrawFrame(long deltaMillis);
    private native void nativeSurfaceChanged(long w, long h);
    private native void nativeSurfaceCreated();
	private native void nativePassTouch(float x, float y, int index, int action);
    private native void nativePassAccelerometer(float x, float y, float z);

    public native void nativeSaveState(Bundle map);
    public native void nativeRestoreState(Bundle map);
    public native void nativeOnPause();
	public native void nativeOnResume();
	public native void nativeOnDestroy();
	public native void nativeSurfaceViewDisplayCutoutApplied(int leftInsetPixels, int rightInsetPixels, int bottomInsetPixels, int topInsetPixels);
	
	public native boolean nativeMenuPressed();
	public native boolean nativeBackPressed();
	public native void nativeEmulateResolution(int width, int height);
	public native void nativeResetEmulatedResolution();
	
    int delay = 0;
    /**
     * Draws through native code, then below 60 fps sleeps out the rest of the frame measured from
     * mills. With setFps(30), FRAME_LENGTH is 33, so a frame finished 10 ms after mills sleeps 23
     * ms.
     */
    private void drawFrame(long deltaMillis) {
    	nativeDrawFrame(deltaMillis);
    	
    	// No need for extra timing
    	if (MAX_FPS >= 60) {
    		return;
    	}

        long elapsedMillis = System.currentTimeMillis() - mills;
        if(elapsedMillis < FRAME_LENGTH) {
            try {
                // An interrupted sleep just ends the wait early.
                Thread.sleep(FRAME_LENGTH - elapsedMillis);
            } catch(InterruptedException e) {}
        }

    }

    /**
     * Forwards queued touches and the accelerometer vector before drawing, so native code sees the
     * input ahead of the frame that uses it.
     */
    @Override
	public void onDrawFrame(GL10 unused) {
    	
		oldmills = mills;
        mills = System.currentTimeMillis();
        // The first frame has no previous time, so dt comes out as 0 instead of the whole clock
        // value.
        if (oldmills == 0)
        	oldmills = mills;
        
        dt = mills - oldmills;
        
        // delayedDebug is a constant false, so only the else branch runs; when enabled, the view
        // is created at frame 200 and drawing starts at frame 201.
        boolean canRender = true;
        if (delayedDebug) {
        	delay++;
        	if (delay == delayedFrames) {
                nativeViewCreated(jniManager, assetManager);
        	}
        	if (delay > delayedFrames) {
        		canRender = true;
        	} else {
        		canRender = false;
        	}
        } else  {
        	// delay doubles as a flag here: 0 means nativeViewCreated has not run yet, and setting
        	// it to 1 keeps it from running again.
        	if (delay == 0) {
                nativeViewCreated(jniManager, assetManager);
        		delay = 1;
        	}
        }
        
        if (canRender) {
            // send touch events that happened since last frame
	        for (int a=0; a < MAX_TOUCHES; ++a) {
	        	if (!touchsequences[a].hasEvents())
	        		continue;
	        	for (TouchSequence.TouchEvent e : touchsequences[a].drainEvents()) {
		        	// The action reaches native code as its ordinal, DOWN 0, MOVE 1, UP 2 and
		        	// CANCEL 3, so reordering TouchAction changes what native code receives.
		        	nativePassTouch(e.x, e.y, a, e.action.ordinal());
	        	}
	        }
	        
	        // send sensor events that happened since last frame
	        nativePassAccelerometer(accelerometerValues[0], accelerometerValues[1], accelerometerValues[2]);
	        
	        drawFrame(dt);
        }
    }
    
    /**
     * Any value of 60 or more turns off the sleep in drawFrame; fps must be non-zero for the
     * division.
     */
    public void setFps(int fps){
        MAX_FPS = fps;
        FRAME_LENGTH = 1000/fps;
    }
    
    /** Sensor callback to integrate sensors into engine */
    public void onSensorChanged(SensorEvent event, int rotation) {
        Sensor sensor = event.sensor;

        switch (sensor.getType()) {
            // Only accelerometer readings are kept; they are remapped by the display rotation into
            // accelerometerValues, which the next frame forwards.
            case Sensor.TYPE_ACCELEROMETER: {
                // update accelerometer values
                ZRenderer.canonicalOrientationToScreenOrientation(rotation, event.values,accelerometerValues);
            	break;
            }
        }
    }

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		this.width = width;
		this.height = height;
		nativeSurfaceChanged(width, height);
	}

    
    private native void nativeViewCreated(ZJNIManager jniManager, AssetManager assetManager);

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		nativeSurfaceCreated();
	}

	protected void addEventToTouchSequences(int pointerIndex, MotionEvent event, TouchSequence.TouchAction what) {
		int pointerId = event.getPointerId(pointerIndex);
		// Pointer ids of 5 or more have no queue, so their events are discarded.
		if (pointerId < MAX_TOUCHES)
			touchsequences[pointerId].enqueue(what, event.getX(pointerIndex), event.getY(pointerIndex));
	
	}

	public boolean onTouchEvent(MotionEvent event) {
		// MOVE and CANCEL are applied to every pointer in the event. DOWN and UP use index 0, and
		// the POINTER_ variants use the index from getActionIndex. Every event is reported as consumed.
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				addEventToTouchSequences(0, event, TouchSequence.TouchAction.DOWN);
				return true;
			}
			case MotionEvent.ACTION_MOVE: {
				int count = event.getPointerCount();
				for (int i = 0; i < count; ++i) {
					addEventToTouchSequences(i, event, TouchSequence.TouchAction.MOVE);
				}
				return true;
			}
			case MotionEvent.ACTION_UP: {
				addEventToTouchSequences(0, event, TouchSequence.TouchAction.UP);
				return true;
			}
			case MotionEvent.ACTION_CANCEL: {
				int count = event.getPointerCount();
				for (int i = 0; i < count; ++i) {
					addEventToTouchSequences(i, event, TouchSequence.TouchAction.CANCEL);
				}
				return true;
			}
			case MotionEvent.ACTION_POINTER_DOWN: {
				addEventToTouchSequences(event.getActionIndex(), event, TouchSequence.TouchAction.DOWN);
				return true;
			}
			case MotionEvent.ACTION_POINTER_UP: {
				addEventToTouchSequences(event.getActionIndex(), event, TouchSequence.TouchAction.UP);
				return true;
			}
		}
		return true;
	}

}
