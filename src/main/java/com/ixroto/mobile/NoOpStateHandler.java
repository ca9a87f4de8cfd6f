/*
 * A StateHandler whose prepare and release do nothing and which never reports being ready.
 */
package com.ixroto.mobile;

final class NoOpStateHandler extends StateHandler
{

    NoOpStateHandler()
    {
        super();
    }

    @Override
    final void prepare() {
    }

    @Override
    final void release() {
    }

    @Override
    final boolean isReady() {
        return false;
    }
}
