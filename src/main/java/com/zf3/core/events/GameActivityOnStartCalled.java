/*
 * Empty marker event; the test's EventBus subscriber records it as "start".
 */
package com.zf3.core.events;

public class GameActivityOnStartCalled {
}
