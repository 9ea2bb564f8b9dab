/*
 * One named channel between this code and the app's UI side. The handler set on it answers the
 * calls that the UI side sends; invokeMethod hands a call the other way, to the UI side's handler.
 */
package messaging;

import invocation.MethodInvocation;

import reply.Reply;

public final class Channel {
    /** Answers the UI side's calls. */
    public CallHandler handler;
    /** Attached by the UI side; null until then, and calls to it are dropped. */
    public CallHandler uiHandler;

    /** A call from the UI side; a channel without a handler replies notImplemented. */
    public final void send(MethodInvocation call, Reply result) {
        if (this.handler == null) {
            result.notImplemented();
            return;
        }
        this.handler.onMethodCall(call, result);
    }

    /** A call to the UI side; the callback may be null when no answer is wanted. */
    public final void invokeMethod(String method, Object arguments, Reply callback) {
        if (this.uiHandler != null) {
            this.uiHandler.onMethodCall(new MethodInvocation(method, arguments), callback);
        }
    }
}
