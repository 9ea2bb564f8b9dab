package reply;

/** The answer to one method call, given once by its handler. */
public interface Reply {
    void success(Object result);

    void notImplemented();
}
