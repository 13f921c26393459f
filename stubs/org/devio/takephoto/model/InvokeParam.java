// Stand-in for org.devio.takephoto (TakePhoto), which no registry serves: a held-back call.
package org.devio.takephoto.model;

import java.lang.reflect.Method;

/** A TakePhoto method call waiting for permission: the target, the method and its arguments. */
public class InvokeParam {
    private final Object target;
    private final Method method;
    private final Object[] args;

    public InvokeParam(Object target, Method method, Object[] args) {
        this.target = target;
        this.method = method;
        this.args = args;
    }

    public Object getTarget() {
        return target;
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getArgs() {
        return args;
    }
}
