/*
 * Carries a channel context and an action code so that closing or resuming the channel can be
 * queued onto an executor; ProxyOpenTask queues action 0 on the channel's executor after an
 * unexpected failure.
 */
package app.proxy2;

import io.netty.channel.ChannelHandlerContext;

// Action 1 resumes reading on an active channel; every other action closes it.
public final class ChannelActionTask implements Runnable {
    public final int action;
    public final ChannelHandlerContext context;

    public ChannelActionTask(ChannelHandlerContext context, int action) {
        this.action = action;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0 -> context.close();
            case 1 -> {
                ChannelHandlerContext ctx = context;
                // Skips the resume once the channel has gone inactive.
                if (ctx.channel().isActive()) {
                    ctx.channel().config().setAutoRead(true);
                    ctx.read();
                }
            }
            default -> context.close();
        }
    }
}
