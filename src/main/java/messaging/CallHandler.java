package messaging;

import invocation.MethodInvocation;

import reply.Reply;

/** Answers the method calls that arrive on a Channel. */
public interface CallHandler {
    void onMethodCall(MethodInvocation call, Reply result);
}
