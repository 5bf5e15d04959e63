// Stand-in for magicutils.
package dev.ua.theroer.magicutils.reflect;

import java.lang.reflect.Method;
import java.util.*;

public final class ReflectiveAccess {
    public static Optional<Method> publicMethod(Class<?> type, String name) {
        return Arrays.stream(type.getMethods()).filter(method -> method.getName().equals(name) && method.getParameterCount() == 0).findFirst();
    }

    public static Optional<Object> invoke(Method method, Object target) {
        try {
            method.trySetAccessible(); // a public method of a non-public class needs it
            return Optional.ofNullable(method.invoke(target));
        } catch (ReflectiveOperationException | RuntimeException error) {
            return Optional.empty();
        }
    }
}
