package com.ixvotix.core;

/**
 * What the engine hands an ad adapter when it creates it.
 */
public class ZAdContext {
}
