import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
*    The application's MIDlet: owns the canvas, the event loop and the screen stack.
*/

public class kor extends MIDlet 
{
    final class GameCanvas extends Canvas implements Runnable
    {
    	/** timer class */
        private final class Timer
        {
            /** timer name */
            String name;
            /** callback data */
            Object payload;
            /** activation time in ms */
            long dueTime;
            /** repeat interval */
            long interval;
            /** if true, the timer is active */
            boolean active;

            /**
            *   timer constructor. 
            */
            Timer(String name, Object payload)
            {
                this.name = name;
                this.payload = payload;
            } 

            /** 
            *    Schedules a timer event
            *    @param initialDelay initial delay 
            *    @param interval interval for recurring events or 0 for a one-shot
            */
            public final void schedule(long initialDelay, long interval)
            {
                // Negative delays and intervals are clamped to 0. An interval of 0 makes the timer
                // one-shot.
                if (initialDelay < 0) initialDelay = 0;
                this.dueTime = System.currentTimeMillis() + initialDelay;
                if (interval < 0) interval = 0;
                this.interval = interval;
            }
        }

        /** set while repaintNow() services a repaint; other paint requests are queued as events */
        boolean ready;
        /** if true, the next paint redraws all screens */
        boolean fullRepaint;
    
    	/** when nonzero, key input and timers are suspended */
        int pauseDepth;
        /** when nonzero, main loop waits */
        int busyDepth;

        /** event queue head  */
        int queueHead;
        /** event queue tail */
        int queueTail;
        
        /** for more efficient handling, we simply store individual message parameters in queue */
        String[] eventNames;
        /** type of queued event */
        int[] eventTypes;
        /** parameter of queued event */
        int[] eventArgs;
        /** payload of queued event */
        Object[] eventData;
        
        /** table of timers */
        Timer[] timers;
        /** bitfield holds list of timers running (bit <-> index) */
        int activeTimers;
        /** the next timer to overshoot */
        int nextTimer;
        
        /** total time accumulated by updateClock() */
        long accumulatedTime;
        /** time of the last clock update */
        long lastTickTime;

        /** 
        *    creates the instance
        */
        GameCanvas()
        {
            timers  = new Timer[8];
            ready = false;
            eventNames = new String[16];
            eventTypes = new int[16];
            eventArgs  = new int[16];
            eventData  = new Object[16];
            nextTimer  = -1;

            // The first updateClock() measures from lastTickTime 0, so the accumulated total is
            // reset right after it.
            updateClock();
            accumulatedTime = 0;
        }

        /* 
        *    Suspends key input and timers and drops queued input events. Calls may nest.
        */
        public synchronized final void pause()
        {
    	    ++pauseDepth;
            // Pausing also drops queued key events, so input made before a screen change is not
            // delivered after it.
            clearTimedEvents();
        }

        /* 
        *    Undoes one call to pause().
        */
        public synchronized final void resume()
        {
            // Extra resume() calls are ignored, so the depth never goes below 0.
            if (pauseDepth>0) --pauseDepth;
        }

        /* 
        *    Blocks execution of queued events until unlockBusy() is called.
        *    Calls may nest.
        */
        public synchronized final void lockBusy()
        {
    	    ++busyDepth;
        }
	  
        /* 
        *    Allows execution of queued events again after lockBusy() has
        *    been called before, but only when the last nested call to unlockBusy()
        *    has been made. This will unblock the game loop and allow the thread
        *    to proceed.
        */
        public synchronized final void unlockBusy()
        {
            if (busyDepth>0) 
            {
                --busyDepth;
                // Only the last nested unlock wakes the main loop.
                if (busyDepth<=0) notify();
            }
        }
    
        /**
        *    responds to show notification
        */
        protected final void showNotify()
        {
            enqueue(null, 9, 0, null);
        }
    
        /**
        *    responds to hide notification
        */
        protected final void hideNotify()
        {
            enqueue(null, 8, 0, null);
        }
    
        /**
        *    callback which is invoked by the system to render the canvas
        */
        protected final void paint(Graphics g)
        {
	    // Outside repaintNow() a paint only queues a type 10 event, so that drawing runs on the
	    // main loop. The scan keeps more than one paint event from piling up in the 15-event
	    // queue.
	    if (!ready) 
	    {
                for (int i=0; i<16; i++)
                    if (eventTypes[i] == 10) return;
	    
	        enqueue(null, 10, 0, null);
                return;
            }
            
            try
            {
                if (fullRepaint)
                {
                    // Paints from the bottom of the stack up to the top, so screens above are
                    // drawn over the ones beneath them.
                    for (int i = kor.getScreenStack().size() - 1; i >= 0; --i)
                    {
                        Screen screen = (Screen)kor.getScreenStack().elementAt(i);
                        if (screen.isCovered()==false)
                        {
                            screen.requestRepaint();
                            screen.paintChildren(g);
                        }
                    }
                    InfoBar ib = InfoBar.getInstance();
                    if (ib!=null) ib.paint(g);
                    fullRepaint = false;
                }
                else
                {
                    InfoBar ib = InfoBar.getInstance();
                    boolean overlap = false;
                    // When the current screen has text and an info bar exists, any screen whose
                    // paintChildren() result goes past the screen height minus the bar height
                    // triggers a repaint of the bar afterwards.
                    int limit = kor.screenHeight()
                        - (ib!=null && kor.currentScreen().hasText() ? ib.getBarHeight() : 0);
                    boolean repaintAbove = false;
    	    	    
    	            // Once one screen has repainted, every screen above it is forced to repaint
    	            // too (repaintAbove), because it may have been drawn over. Screens flagged by
    	            // isCovered() are skipped.
    	            for (int i = kor.getScreenStack().size() - 1; i >= 0; --i)
    	            {
                        Screen screen = (Screen)kor.getScreenStack().elementAt(i);
                        if ((screen.needsRepaint() || repaintAbove) && !screen.isCovered())
                        {
                            if (repaintAbove) screen.requestRepaint();
                            if (screen.paintChildren(g)>limit) overlap = true;
                            repaintAbove = true;
    		        }
    	            }
                    if (overlap && ib!=null) ib.paint(g);
    	        }
	    }
	    catch (Exception e)
	    {
                e.printStackTrace();
	    }
        }

        /**
        *    maps touches on the lower screen corners to the soft keys.
        */
        public final void pointerPressed(int x, int y)
        {
            // Touches in the bottom 30 pixels are passed to keyPressed() as codes 6 (left part, x
            // < 100) and 7 (right part, x > 140). Touches in between do nothing.
            if (x<100 && y>kor.screenHeight()-30)	    
                keyPressed(6);

            if (x>140 && y>kor.screenHeight()-30)	    
                keyPressed(7);
        }
    
        /**
        *    responds to keypresses, but only asynchronously. The actual dispatching
        *    is done in the main loop (run()).
        *    @param key code
        */
        protected final void keyPressed(int key)
        {
	    int gameKey; 
	
            if (pauseDepth!=0) return;
	    
	    // Positive values are game key bits and are queued as type 2048. 0 and the negative soft
	    // key values fall through to the switch below.
	    if ((gameKey = mapKey(key)) > 0)
	    {
            	enqueue(null, 2048, gameKey, null);
            	return;
	    }
            
	    Screen cs = kor.currentScreen();
            switch (gameKey)
            {
                case -2:
                    if (cs.getHint()!=null)
		    {
                        enqueue(cs.getName(), 2051, 0, null);
                        // After the hint event, the value of getHintKey() is also queued as a
                        // key press with type 2048 when it is nonzero. The title branch below does
                        // the same with getTitleKey().
                        if ((gameKey = cs.getHintKey())!=0)
                            enqueue(cs.getName(), 2048, gameKey, null);
		    }
                    break;
                case -1:
                    if (cs.getTitle()!=null)
		    {
                        enqueue(cs.getName(), 2050, 0, null);
                        if ((gameKey = cs.getTitleKey())!=0)
                            enqueue(cs.getName(), 2048, gameKey, null);
		    }
                    break;
            }
        }
        
        /**
        *    responds to key releases. The actual dispatching is done in the main 
        *    loop (run()).
        *    @param key code
        */
        protected final void keyReleased(int key)
        {
	    int gameKey;
	    
            if (pauseDepth!=0) return;
            if ((gameKey = mapKey(key))>0) enqueue(null, 2049,gameKey,null);
        }

        /**
        *   enqueues an event. if the queue is full, the input is simply thrown away.
        *   @param name recipient's name
        *   @param type message type
        *   @param arg message argument
        *   @param data message payload
        */
        public synchronized final void enqueue(String name, int type, int arg, Object data)
        {
            int next;
            // The queue is a 16-slot ring buffer. One slot always stays empty so that a full queue
            // (head+1 == tail) can be told apart from an empty one (head == tail), which leaves
            // room for 15 events. For example, with tail 3 and head 2, (2+1)&15 == 3, so the event
            // is dropped.
            if ((next = (queueHead+1)&15) == queueTail) return;

            eventNames[queueHead] = name;
            eventTypes[queueHead] = type;
            eventArgs[queueHead]  = arg;
            eventData[queueHead]  = data;
            queueHead = next;
            // Wakes the main loop if it is waiting in wait() for an empty queue or for the next
            // timer.
            notify();
        }

        /**
        *   adds a timer for use with timed events
        *   @return the timer hadle, which can also be used as the argument to timed
        *   events sent to the receiver. A return value of -1 indicates that the
        *   timer could not be created.
        */
        public synchronized final int createTimer(String name, Object payload)
        {
            for (int i = 0; i < 8; i++)
            {
                if (timers[i] == null)
                {
                    timers[i] = new Timer(name, payload);
                    return i;
                }
            }
            // All eight slots are in use.
            return -1;
        }
        /** 
        *   Stops the timer assigned to a slot and removes it. The slot can be
        *   reused with a different timer afterwards.
        */
        public synchronized final void cancelTimerSlot(int slot)
        {
            stopTimerSlot(slot);
            // The slot is freed only after stopping, so that no running bit points at a null
            // timer.
            timers[slot] = null;
        }
        /** 
        *   Sets a timer to fire after a specified delay and every interval thereafter
        *   (if the interval is nonzero). If there are any events still in the queue 
	*   belonging to the timer, they will be discarded. 
        */
        public synchronized final void startTimerSlot(int slot, long initialDelay, long interval)
        {
            Timer t = timers[slot];
            if (t==null) return;
            t.schedule(initialDelay, interval);
            t.active = true;
            // Drops any of this timer's events still queued from its previous run, so a restart
            // never delivers a stale fire.
            clearEventsFor(slot);
            activeTimers |= 1<<slot;
            nextTimer = nextDueTimer();
            notify();
        }
        /** 
	*   Cancels a timer, but does not discard it. That is, it can be started later on with new
	*   parameters by calling startTimerSlot(). Any queued events belonging to the timer will
	*   be removed.
	*/
        public synchronized final void stopTimerSlot(int slot)
        {
            Timer t = timers[slot];
            if (t==null || t.active==false) return;

            timers[slot].active = false;
            activeTimers &= ~(1<<slot);

            clearEventsFor(slot);
            if (nextTimer==slot) nextTimer = nextDueTimer();
        }

        /**
        *   passes the amount of time elapsed since the last call to all running timers
        */
        public synchronized final void advanceTimers(long elapsed)
        {
            // Running timers are tracked as bits 0 to 7, so the mask is never negative. The
            // active<=0 check only returns early when no timer is running.
            int active = activeTimers;
            
            if (active<=0) return;
            for (int i = 0; i < 8; i++, active>>>=1)
            {
                if ((active & 1)==1) 
                {
                    Timer t = timers[i]; 
                    t.dueTime += elapsed;
                }
            }
        }
        /** 
        *   @return the index of the running timer that is due first, or -1 if
        *   no timer is running
        */
        int nextDueTimer()
        {
            int result = -1;
            int active = activeTimers;
            if (active<=0) return result;
            // This is a start value larger than any real due time, so the first running timer
            // always replaces it.
            long time = 0x0fffFFFFffffFFFFL;
            for (int i = 0; i < 8; i++, active>>>=1)
            {
                if ((active & 1)==1) 
                {
                    Timer t = timers[i]; 
                    if (t.dueTime < time)
                    {
                        time = t.dueTime;
                        result = i;
                    }
                }
            }
            return result;
        }
        /**
        *   clears queued timed events belong to a timer which has been stopped / reset
	*   thereby making it obsolete.
        */
        final void clearEventsFor(int slot)
        {
            // Matching entries are blanked rather than removed, so head and tail stay valid. The
            // main loop later pops them as type 0, which falls to the default branch and is
            // discarded because it is below 256.
            for (int i = 0; i < 16; i++)
            {
                if (eventTypes[i] == 1024 && eventArgs[i] == slot)
                {
                    eventNames[i] = null;
                    eventData [i] = null;
                    eventTypes[i] = 0;
                }
            }
        }
        /**
	*   removes all queued input events (types with bit 0x800 set)
	*/
        final void clearTimedEvents()
        {
            for (int i = 0; i < 16; i++)
            {
                int type = eventTypes[i];
                // Only the key event types 2048 to 2051 carry bit 0x800. Timer events (1024) and
                // screen or system events stay queued.
                if ((type & 0x800)==2048)
                {
                    eventNames[i] = null;
                    eventData [i] = null;
                    eventTypes[i] = 0;
                }
            }
        }
	
	
        public final void updateClock()
        {
            long time = System.currentTimeMillis();
            accumulatedTime += (time - lastTickTime);
            lastTickTime = time;
	}



        /**
        *   here, the input system enters the main loop.
        */
        public final void run()
        {
            while (true)
            {
                try
                {
                        // The short sleep and yield between events give the heartbeat thread and
                        // the system threads a chance to run.
                        Thread.sleep(5);
                        Thread.yield();
                }
                catch (Exception e){}


                // Waits while the queue is empty or while lockBusy() is in effect. Due timers are
                // still turned into events inside this loop. The checks run under the lock that
                // enqueue() and the timer calls take, so no notify() or timer change slips in
                // between a check and the wait.
                synchronized(this)
                {
                while (queueTail==queueHead || busyDepth > 0) 
                {
                    try
                    {
                        long waitTime = 0; // waiting time
                        
                        // With pauseDepth nonzero or no timer running, waitTime stays 0 and
                        // wait(0) blocks until enqueue(), startTimerSlot() or unlockBusy() calls
                        // notify().
                        if (pauseDepth==0 && nextTimer>=0) //<= if either game is paused or no timer running, sleep indefinitely
                        {
                            // This is the time left until the earliest timer is due. For example,
                            // due at 1000 ms with the clock at 996 ms gives wait(4).
                            waitTime = timers[nextTimer].dueTime - System.currentTimeMillis();
                            
                            // A value below 1 means the timer is already due, so it is set to -1
                            // to skip waiting. wait(0) is never used for a due timer because it
                            // would block with no time limit.
                            if (waitTime<1) waitTime = -1;
                        }
                        if (waitTime>=0)//<= a negative waiting time means the next timer is already due
                        {
                            synchronized(this) {wait(waitTime);}
                        }
                    }
                    catch (Exception e) {};
                                
                    if (pauseDepth==0 && nextTimer>=0)
                    {
                        Timer t = timers[nextTimer];
                        long stime = System.currentTimeMillis();
                        if (stime>=t.dueTime) 
                        {
                            enqueue(t.name, 1024, nextTimer, t.payload);
                            synchronized(this)
                            {
                                // Adding the interval to the previous due time rather than to the
                                // current time keeps a recurring timer on its cadence even when an
                                // event is handled late.
                                if (t.interval>0) t.dueTime += t.interval; 
                                else //<= one-shot timer: unset its bit and take it out of the loop
                                {
                        	    t.active = false; 
                        	    activeTimers &= ~(1<<nextTimer);
                        	}
                        	// Must be recomputed after every fire, since the fired timer has
                        	// either moved forward or stopped.
                        	nextTimer = nextDueTimer();
                            }
                        }
                    }
                }
                }
    
                String name;
                int type, arg;
                Object data;
                
                synchronized(this)
                {
                    // Each slot is cleared as it is taken so the queue holds no references to
                    // payloads that have already been handled.
                    name = eventNames[queueTail];
                    eventNames[queueTail] = null;
                    type = eventTypes[queueTail];
                    eventTypes[queueTail] = 0;
                    arg  = eventArgs[queueTail];
                    data = eventData[queueTail];
                    eventData[queueTail] = null;
                    queueTail = (queueTail+1)&15;
                }
        	
                switch (type)
                {
                    case 2: // push screen
                        pushScreenNow(name, data);
                        break;
                    case 3: // pop screen
                        popScreenNow();
                        break;
                    case 4: // replace top screen
                        replaceTopNow(name, data);
                        break;
                    case 5: // reset screen stack
                        resetToNow(name, data);
                        break;
            
                    case 8: // hide
                        // The appState guard makes repeated hide events (for example from the
                        // heartbeat) harmless. Only the active-to-suspended step pauses input,
                        // timers and audio.
                        if (appState==1)
                        {
                            updateClock();
                            pause();
                            getAudio().release();
            		    kor.dispatch(null, 256, 0, null);
                            appState = 2;
                        }
                        break;
                    case 9: // show
                        if (appState==2)
                        {
                            long time = System.currentTimeMillis();
                            
                            // The time spent hidden is added to every running timer's due time so
                            // timers do not fire in a burst on return. For example, hidden for
                            // 5000 ms with a timer due 200 ms after hiding, it is now due 5200 ms
                            // after hiding, which is 200 ms after showing.
                            long delta = time - lastTickTime;
                            
                            lastTickTime = time;

                            advanceTimers(delta);
            		    // The screens on the stack receive 257 with the hidden duration as a Long.
            		    // Hiding sends them 256 with no payload.
            		    kor.dispatch(null, 257, 0, new Long(delta));
                            resume();
                            requestFullRepaint();
                            appState = 1;
                        }
                        break;
			
                    case 10: // paint
                        requestFullRepaint();
                        repaintNow();
                        break;
            
                    case 11: // startup
                        register("KORSTARTUP", new SplashScene());
                        pushScreen("KORSTARTUP", null);
                        break;
                    case 12: // terminate
                        pause();
                        lockBusy();
                        resetTo(null, null);
                        SoundManager.closePlayer();
		        setAudio(null);
                        appState = 3;
                        Enumeration handlers = getScreens().elements();
                        while(handlers.hasMoreElements())
                            ((MessageHandler)handlers.nextElement()).handleMessage(513, 0, null);
                        getScreens().clear();
                    	
			if (MoreGames.moreGamesEnabled) 
                            MoreGames.openUrl(MoreGames.moreGamesUri);
			
                        midlet.notifyDestroyed();
                        Display.getDisplay(midlet).setCurrent(null);
                        // Returning ends the main-loop thread, so any events still queued after
                        // termination are never handled.
                        return;
                    default: 
                        // event types below 256 that are not handled above are discarded
                        if (type >= 256)
                        {
                	    kor.dispatch(name,type,arg,data);
                	    if (kor.repaintPending)
            	                kor.repaintNow();
                        }
                	break;
                }
            }
        }
    }

    public static TetrisMania game;
    
    public static MIDlet midlet;
    public static Display display;
    public static GameCanvas canvas;
    /** vector object which holds the screens displayed on the device, topmost first.*/
    private static Vector screenStack;
    /** hashtable with lists of subscribed listeners, indexed by name.*/
    private static Hashtable subscribers;
    /** hashtable with all registered screens and handlers, indexed by name. */
    private static Hashtable screens;
    /** the application state: 1 = active, 2 = suspended, 3 = exiting */
    public static int appState;
    
    private static String languageCode;
    
    private static Hashtable strings;
    
    public static boolean repaintPending;

    private static int softKeyLeft, softKeyRight;
    
    /** if true, the left and right soft keys are swapped. */
    public static boolean swapSoftKeys; 
    
    private static boolean deviceFlag;
    private static SoundManager audio;
    private Runnable heartbeat = null;

    public kor() 
    {
        appState = 1;
        
        midlet   = this;
        screenStack = new Vector();
        strings = new Hashtable();
        subscribers = new Hashtable();
        screens = new Hashtable();
        
        repaintPending = false;

        String rt;
        try
        {
            if ((rt = getAppProperty("korRoot"))==null) 
                rt = "TetrisMania";
    	
            try
            {
        	game = (TetrisMania)Class.forName(rt).newInstance();
                register("korRoot", game);
                register(rt, game);
            }
            catch (Exception e)
            {
                System.out.println("korRoot failed to instantiate!");
            }
        }
        catch (Exception e)
        {
            System.out.println("korRoot property not defined!");
        }   
    }


    /**
    *   MIDlet callback
    */

    protected final void startApp() throws MIDletStateChangeException
    {
	/* heartbeat thread: re-sends hide/show when the clock jumps by more than 3 seconds */
    	if (heartbeat==null)
    	{
                    heartbeat = new Runnable()
                    {
        		private long now;
        		// last and now start at the same time, so the first check never reports a jump.
        		private long last = now = System.currentTimeMillis();
        		public final void run()
        		{
                            while (true)
                            {
        		        now = System.currentTimeMillis();
                            // The loop ticks every 250 ms, so a gap over 3000 ms means the process
                            // was suspended or the clock jumped. Sending hide and then show passes
                            // the gap to advanceTimers().
                            if (now-last>3000)
                            if (canvas!=null)
                            {
                                canvas.hideNotify();
                                canvas.showNotify();
                            }
                            last = now;
                            try
                            {
                                Thread.sleep(250);
                            }
                            catch (Exception e) {};
                        }
                    }
                };
                Thread ht;
                ht = new Thread(heartbeat);
                ht.start();
        }
        
        if (canvas==null)
        {
            display = Display.getDisplay(this);
            canvas = new GameCanvas();
            // The canvas is paused while the display and the loop thread are set up, so no key
            // input is accepted before resume().
            canvas.pause();
            display.setCurrent(canvas);
            canvas.setFullScreenMode(true);
            Thread ct = new Thread(canvas);
            ct.start();
            canvas.resume();	    
            
            audio = new SoundManager();
    	    
            // The startup event is posted only after the initial pause has been undone. Startup
            // pushes the first screen, which pauses and resumes the canvas again.
            canvas.enqueue(null, 11, 0, null);//must come after first canvas.resume()!
        }
        else
        {
            // On a later startApp(), a show event is posted unless the device config set
            // deviceFlag.
            if (!deviceFlag)
            canvas.enqueue(null,9,0,null);
        }
    }

    protected final void pauseApp() 
    {
    }


    protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        // The queue is FIFO, so korRoot receives 33009 through the default branch before the
        // terminate event shuts the loop down.
        canvas.enqueue("korRoot", 33009, 0, null);
        canvas.enqueue(null, 12, 0, null);
    }

    /**
    *   @return the topmost screen, or null if the screen stack is empty
    */
    public static final Screen currentScreen()
    {
        try
        {
            return (Screen)screenStack.firstElement();
        }
        catch (NoSuchElementException e)
        {
            return null;
        }
    }

    /**
    *   @return true if the handler registered under the name is the topmost screen
    */
    public static final boolean isTopScreen(String name)
    {
        try
        {
            if (screens.get(name) == screenStack.firstElement()) return true;
            return false;
        }
        catch (NoSuchElementException e)
        {
            return false;
        }
    }

    /**
    *   registers a handler under a name and notifies it.
    */
    public static final void register(String name, MessageHandler handler)
    {
        screens.put(name, handler);
        if (handler instanceof Screen) ((Screen)handler).name = name;
        handler.handleMessage(512, 0, null);
    }

    /**
    *   removes the handler registered under a name and notifies it.
    */
    public static final void unregister(String name)
    {
        MessageHandler handler;
        if ((handler = (MessageHandler)screens.get(name)) != null)
        {
            screens.remove(name);
            handler.handleMessage(513, 0, null);
            System.gc();
        }
    }

    public static final Screen getHandler(String name)
    {
        return (Screen)screens.get(name);
    }

    /**
    *   queues a request to push the named screen on top of the stack.
    */
    public static final void pushScreen(String name, Object param)
    {
        canvas.pause();
        canvas.enqueue(name, 2, 0, param);
    }

    private static void pushScreenNow(String name, Object param)
    {
        // The pause from pushScreen() and this busy lock are both undone at the end, after the new
        // screen is in place.
        canvas.lockBusy();
        try
        {
            // The old top screen gets 4099 first. If the stack is empty, the exception skips this
            // step.
            Screen top;
            (top = (Screen)screenStack.firstElement()).dispatchMessage(4099, 0, null);
        }
        catch (Exception e) {}
        Screen screen;
        if ((screen = (Screen)screens.get(name)) != null)
        {
            // The new screen gets 4096 with the parameter and then 4097 before it is put on the
            // stack. It gets 4098 after the repaint. When 4104 returns true, the screen gets its
            // own thread.
            screen.dispatchMessage(4096, 0, param);
            screen.dispatchMessage(4097, 0, null);
            screenStack.insertElementAt(screen, 0);
            updateOcclusion();
            requestFullRepaint();
            repaintNow();
            screen.dispatchMessage(4098, 0, null);
            if (screen.dispatchMessage(4104, 0, null))
            {
                screen.thread = new Thread(screen);
                screen.thread.start();
            }
        }
        canvas.unlockBusy();
        canvas.resume();
    }

    /**
    *   queues a request to remove the topmost screen.
    */
    public static final void popScreen()
    {
        canvas.pause();
        canvas.enqueue(null, 3, 0, null);
    }

    private static void popScreenNow()
    {
        canvas.lockBusy();
        try
        {
            Screen top = (Screen)screenStack.firstElement();
            screenStack.removeElement(top);
            top.dispatchMessage(4099, 0, null);
            top.dispatchMessage(4100, 0, null);
            System.gc();
            Screen next;
            (next = (Screen)screenStack.firstElement()).dispatchMessage(4097, 0, null);
            updateOcclusion();
            requestFullRepaint();
            repaintNow();
            next.dispatchMessage(4098, 0, null);
        }
        catch (Exception e) {}
        canvas.unlockBusy();
        canvas.resume();
    }

    /**
    *   queues a request to replace the topmost screen with the named one.
    */
    public static final void replaceTop(String name, Object param) 
    {
        canvas.pause();
        canvas.enqueue(name, 4, 0, param);
    }

    private static void replaceTopNow(String name, Object param)
    {
        canvas.lockBusy();
        try
        {
            Screen top = (Screen)screenStack.firstElement();
            screenStack.removeElement(top);
            top.dispatchMessage(4099, 0, null);
            top.dispatchMessage(4100, 0, null);
            System.gc();
        }
        catch (Exception e) {}
        Screen screen;
        if ((screen = (Screen)screens.get(name)) != null)
        {
            screen.dispatchMessage(4096, 0, param);
            screen.dispatchMessage(4097, 0, null);
            screenStack.insertElementAt(screen, 0);
            updateOcclusion();
            requestFullRepaint();
            repaintNow();
            screen.dispatchMessage(4098, 0, null);
            if (screen.dispatchMessage(4104, 0, null))
            {
                screen.thread = new Thread(screen);
                screen.thread.start();
            }
        }
        canvas.unlockBusy();
        canvas.resume();
    }

    /**
    *   queues a request to clear the screen stack and show the named screen.
    */
    public static final void resetTo(String name, Object param)
    {
        canvas.pause();
        canvas.enqueue(name, 5, 0, param);
    }

    private static void resetToNow(String name, Object param)
    {
        canvas.lockBusy();
        try
        {
            // Every screen gets 4099 and then 4100 as it is removed, starting from the top.
            while (screenStack.size() > 0)
            {
                Screen top = (Screen)screenStack.firstElement();
                screenStack.removeElement(top);
                top.dispatchMessage(4099, 0, null);
                top.dispatchMessage(4100, 0, null);
            }
            System.gc();
        }
        catch (Exception e) {}
        Screen screen;
        if ((screen = (Screen)screens.get(name)) != null)
        {
            screen.dispatchMessage(4096, 0, param);
            screen.dispatchMessage(4097, 0, null);
            screenStack.insertElementAt(screen, 0);
            updateOcclusion();
            requestFullRepaint();
            repaintNow();
            screen.dispatchMessage(4098, 0, null);
            if (screen.dispatchMessage(4104, 0, null))
            {
                screen.thread = new Thread(screen);
                screen.thread.start();
            }
        }
        canvas.unlockBusy();
        canvas.resume();
    }

    /**
    *   queues the termination event, which shuts the application down.
    */
    public static final void exit() 
    {
        canvas.enqueue(null,12,0, null);
    }


    /**
    *   Translates the platform's key codes into the game's key bit codes.
    *   The soft keys map to -1 and -2 (swapped when swapSoftKeys is set),
    *   other keys are looked up with getGameAction().
    */
    private static int mapKey(int key) 
    {
	switch (key) 
        {
            // Every mapped key gets its own bit (2 up to 131072), so key states can be combined
            // into one mask.
            case Canvas.KEY_POUND:
    		return 131072;

            case Canvas.KEY_STAR:
    		return 65536;

            case Canvas.KEY_NUM0:
    		return 64;
            case Canvas.KEY_NUM1:
    		return 128;
            case Canvas.KEY_NUM2:
    		return 256;
            case Canvas.KEY_NUM3:
    		return 512;
            case Canvas.KEY_NUM4:
    		return 1024;
            case Canvas.KEY_NUM5:
    		return 2048;
            case Canvas.KEY_NUM6:
    		return 4096;
            case Canvas.KEY_NUM7:
    		return 8192;
            case Canvas.KEY_NUM8:
    		return 16384;
            case Canvas.KEY_NUM9:
    		return 32768;
        }

        // Soft keys are compared against the codes read from device.cfg. They yield negative
        // values, which keyPressed() handles separately from the positive key bits.
        if (key == softKeyLeft)
            if (swapSoftKeys) return -2;
            else return -1;
	if (key == softKeyRight)
            if (swapSoftKeys) return -1;
            else return -2;

	try
	{
	    // getGameAction() may throw for codes the platform does not know. Those keys, and any
	    // other unmatched key, map to 0, which is ignored.
	    switch (canvas.getGameAction(key)) 
	    {
		case Canvas.UP:
    		    return 2;

		case Canvas.LEFT:
    		    return 8;

		case Canvas.RIGHT:
    		    return 16;

		case Canvas.DOWN:
    		    return 4;

		// Center Key, ie. fire key was pressed
		case Canvas.FIRE:
    		    return 32;
	    }
	}
	catch (Exception e) {}

        return 0;
    }


    
    /**
    *   requests a full repaint of all screens on the stack with the next paint.
    */
    public static final void requestFullRepaint()
    {
        canvas.fullRepaint = true;
        kor.repaintPending = true;
    }
    
    public static final void repaintNow()
    {
        // Nothing is drawn and repaintPending stays set while the canvas is not shown.
        if (kor.canvas.isShown())
        {
            kor.repaintPending = false;

            // ready is true only while serviceRepaints() runs, so paint() draws directly here
            // instead of queueing another paint event.
            kor.canvas.ready = true;
	    
            kor.canvas.repaint();
            kor.canvas.serviceRepaints();
	    
            kor.canvas.ready = false;
        }
    }



    /** recalculates which screens on the screen stack are occluded
    *   by others and thus don't require repaint() at all times.
    */
    public static final void updateOcclusion()
    {
        for (int i = screenStack.size() - 1; i >= 0; --i)
        {
            Screen s1 = (Screen)screenStack.elementAt(i);
            // packBounds() holds four 16-bit fields. s1 counts as covered by a visible screen
            // above it (a lower index) when its two upper fields are at least, and its two lower
            // fields at most, those of that screen.
            long r1   = s1.packBounds();
            boolean occluded = false;
            for (int j = i - 1; j >= 0; --j)
            {
                Screen s2 = (Screen)screenStack.elementAt(j);
                if (!s2.isBuffered()) continue;
                long r2= s2.packBounds();
                if ((r1 & 0xffff000000000000l)>=(r2 & 0xffff000000000000l) 
                 && (r1 & 0x0000ffff00000000l)>=(r2 & 0x0000ffff00000000l) 
                 && (r1 & 0x00000000ffff0000l)<=(r2 & 0x00000000ffff0000l) 
                 && (r1 & 0x000000000000ffffl)<=(r2 & 0x000000000000ffffl))
                {
                    occluded = true;
                    break;
                }
            }
            // The covered state is stored through setCovered(). paint() skips screens for which
            // isCovered() is true.
            s1.setCovered(occluded);
        }
    }

    /**
    *   @return current width of the screen
    */
    public static final int screenWidth() 
    {
        return canvas.getWidth();
    }

    /**
    *   @return current height of the screen
    */
    public static final int screenHeight() 
    {
        return canvas.getHeight();
    }

    /**
    *   @return height of the screen minus the info bar
    */
    public static final int usableHeight() 
    {
	InfoBar infoBar = InfoBar.getInstance();
	int height = canvas.getHeight();
	
	if (infoBar!=null) height -= infoBar.getBarHeight();

        return height;
    }

    /** 
    *   enqueues an event. if the queue is full, the input is simply thrown away.
    *   @param name recipient's name
    *   @param type message type
    *   @param param message argument
    *   @param info message payload
    */
    public static final void post(String name, int type, int param, Object info) 
    {
        canvas.enqueue(name, type, param, info);
    }

    /**
    *   Dispatches a message to the specified receiver. If the name
    *   refers to a registered screen or handler, the message is posted only
    *   to it. Otherwise it goes to the listeners subscribed under that name.
    *   If the name is null, the message is sent to the screens on the stack.
    *   Dispatching to several recipients ceases when the first recipient
    *   signals that it has processed the message by returning true.
    */
    public static final boolean dispatch(String name, int type, int arg, Object data)
    {
        if (name!=null)
        {
            MessageHandler h = (MessageHandler)getScreens().get(name);
            if (h!=null)
            {
                // Only a directly named handler's result is passed back to the caller.
                if (h instanceof Screen) 
                    return ((Screen)h).dispatchMessage(type, arg, data);
                else
                    return h.handleMessage(type, arg, data);
            }
            Vector v = (Vector)subscribers.get(name);
            if (v!= null)
            {
                // Subscribers are tried in order until one returns true. This branch and the
                // screen-stack branch below always return false.
                int c = v.size();
                for (int i = 0; i < c; i++)
                    if (((MessageHandler)v.elementAt(i)).handleMessage(type, arg, data))
                        return false;
            }
        }
        else
        {
            int c = kor.getScreenStack().size();
            for (int i = 0; i < c; ++i)
                if (((Screen)kor.getScreenStack().elementAt(i)).dispatchMessage(type, arg, data))
                    return false;
        }
        return false;
    }

    /**
    *   Sets up a recurring / one-shot timed event to fire for a certain listener
    *   @param target target listener name
    *   @param info associated information
    *   @return a timer handle, or -1 if the request was not successful
    */
    public static final int addTimer(String target, Object info) 
    {
        return canvas.createTimer(target, info);
    }
    /**
    *   stops and frees a timer
    */
    public static final void cancelTimer(int tmr) 
    {
        canvas.cancelTimerSlot(tmr);
    }
    /**
    *   sets a timer correctly into motion
    */
    public static final void startTimer(int tmr, long delay, long interval)
    {
        canvas.startTimerSlot(tmr, delay, interval);
    }
    /**
    *   stops a recurring time. A one-shot timer gets deconfigured and cancelled automatically.
    */
    public static final void stopTimer(int tmr) 
    {
        canvas.stopTimerSlot(tmr);
    }
    /**
    *   returns the two-digit code of the localization resource file currently being used.
    */
    public static final String getLanguageCode()
    {
        languageCode = LanguageScreen.languageNames[LanguageScreen.pendingLanguage];
        // Only the first two characters of the selected language name are returned.
        return languageCode.substring(0,2);
    }
    
    public static final String getString(int stringCode)
    {
        return (String)strings.get(new Integer(stringCode));
    }
    
    public static final void loadLanguage()
    {
        try 
        {
            if (LanguageScreen.pendingLanguage != -1) 
            {
                // The two-letter code, lowercased, names the resource file, such as xx.lcs. A
                // pendingLanguage of -1 loads nothing.
                languageCode = LanguageScreen.languageNames[LanguageScreen.pendingLanguage].substring(0, 2);
                loadStrings(languageCode.toLowerCase());
            }
        } 
        catch (Exception e) 
        {
        }       
    }

    private static boolean loadStrings(String file)
    {
        ChunkedInputStream cis;
        DataInputStream dis;
	short stringCode;

	if ((cis = ResourceLoader.openResource(file+".lcs"))==null) 
        {
            return false;
        }
	dis = new DataInputStream(cis);
        try
        {
            // The file holds pairs of a short code and a UTF string, ending at code 0. A read
            // error stops loading and keeps the strings read so far.
            while ((stringCode = dis.readShort()) != 0) 
            {
                strings.put(new Integer(stringCode), dis.readUTF());
            }
            dis.close();
        }
        catch (Exception e)
        {
        }
        
        // true only means the file could be opened. It does not mean every entry was read.
        return true;
    }
    
    public static final void loadDeviceConfig()
    {
	InputStream cheatFile;
	DataInputStream dis;

        try
        {
            cheatFile = ResourceLoader.openResource("device.cfg");
            dis = new DataInputStream(cheatFile);	
            // The layout is two ints (left and right soft key codes), then bytes for sound, an
            // ignored byte, vibration, deviceFlag and swapped soft keys. A byte value of 1 means
            // on.
            softKeyLeft = dis.readInt();
            softKeyRight = dis.readInt();
    
            SoundManager.setEnabled(dis.readByte() == 1);
    
            
            dis.readByte();
            
            SoundManager.setVibrateEnabled(dis.readByte() == 1);
            
            deviceFlag = dis.readByte() == 1;
            
            swapSoftKeys = dis.readByte() == 1;
    
            dis.close();
            cheatFile.close();
        }
        catch (Exception e) 
        {
            // On a missing or short file, the fields not yet read keep their previous values.
            return;
        }
    }

    public static final void pauseCanvas()
    {
        canvas.pause();
    }

    public static final void resumeCanvas()
    {
        canvas.resume();
    }

    final static Vector getScreenStack() 
    {
        return screenStack;
    }

    final static SoundManager getAudio()
    {
	return audio;
    }

    final static SoundManager setAudio(SoundManager soundManager)
    {
	return audio = soundManager;
    }
    
    final static Hashtable getScreens() 
    {
        return screens;
    }
}
