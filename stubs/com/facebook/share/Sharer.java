// Stand-in for the Facebook SDK's Sharer: the result of a completed share.
package com.facebook.share;

public interface Sharer {

    class Result {
    }
}
