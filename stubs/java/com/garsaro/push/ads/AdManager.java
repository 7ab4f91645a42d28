package com.garsaro.push.ads;

/**
 * Stand-in for the push library's ad manager, which is not part of this code: IqTestManager only
 * holds a reference to it, and nothing of it is called.
 */
public class AdManager {
}
