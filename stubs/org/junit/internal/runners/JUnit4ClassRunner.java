// Stand-in for JUnit's deprecated JUnit4ClassRunner (its runMethods is protected): runs every
// public @Test method of the class on a new instance and reports each to the notifier.
package org.junit.internal.runners;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;

public class JUnit4ClassRunner {
    public final Class<?> testClass;

    public JUnit4ClassRunner(Class<?> testClass) {
        this.testClass = testClass;
    }

    public void runMethods(RunNotifier notifier) {
        for (Method method : testClass.getMethods()) {
            if (!method.isAnnotationPresent(Test.class)) continue;
            Description description = Description.createTestDescription(testClass, method.getName());
            notifier.fireTestStarted(description);
            try {
                method.invoke(testClass.getDeclaredConstructor().newInstance());
            } catch (InvocationTargetException e) {
                notifier.fireTestFailure(new Failure(description, e.getCause()));
            } catch (ReflectiveOperationException e) {
                notifier.fireTestFailure(new Failure(description, e));
            }
            notifier.fireTestFinished(description);
        }
    }
}
