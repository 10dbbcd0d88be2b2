/*
 * Declares an empty interface with no methods.
 */
package com.zf.socialgamingnetwork;

public interface SocialGamingCallback
{
}
