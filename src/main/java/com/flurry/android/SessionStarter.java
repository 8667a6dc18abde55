/*
 * Runnable that calls one FlurryAgent helper with the stored context only while the agent's w flag
 * is false, and then always calls a second helper with the context and the force flag.
 */
package com.flurry.android;

import android.content.Context;

final class SessionStarter implements Runnable {
    private FlurryAgent agent;
    private Context context;
    private boolean force;

    SessionStarter(FlurryAgent agent, Context context, boolean force) {
        this.agent = agent;
        this.context = context;
        this.force = force;
    }

    public final void run() {
        if (!this.agent.w) {
            FlurryAgent.access$1100(this.agent, this.context);
        }
        FlurryAgent.access$1400(this.agent, this.context, this.force);
    }
}
