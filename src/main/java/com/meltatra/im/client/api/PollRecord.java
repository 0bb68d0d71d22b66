/*
 * Pairs a PollHelper with an integer reference count; plain data with no behavior.
 */
package com.meltatra.im.client.api;

import com.sun.im.service.PollHelper;

class PollRecord {
    int refCount;
    PollHelper helper;
}
