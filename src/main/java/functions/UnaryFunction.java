package functions;

/** A function of one value, such as a sort key. */
public interface UnaryFunction {
    Object test(Object obj);
}
