package org.belvinia;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;

/**
 * Check for null arguments and results for all methods of all classes in packages
 * which are tagged with Nonnull or Nullable.
 *
 */
@Aspect
public final class NullDetectionAspect {

    private class BooleanWrapper {
        private Boolean value;

        public BooleanWrapper (final Boolean value) {
            this.value = value;
        }

        public Boolean value() {
            return this.value;
        }
    }

    /**
     * This map keeps, for each checked method, which of its parameters must
     * be non-null.
     */
    private static Map<Method, Boolean[]> PARAMETERS = new ConcurrentHashMap<Method, Boolean[]>();

    /**
     * This map keeps, for each checked method, whether its return value must
     * be non-null.
     */
    private static Map<Method, BooleanWrapper> RESULT = new ConcurrentHashMap<Method, BooleanWrapper>();


    /**
     * Is called on all executions of methods of
     * org.belvinia.alligator.
     * 
     * @param pjp the intercepted join point
     * @return the result of the intercepted method
     * @throws Throwable
     */
    @Around(value = "execution(* org.belvinia.alligator..*(..,(*),..))")
    public Object checkAlligator(ProceedingJoinPoint pjp) throws Throwable {
        // Both advices share one check, so a method in either package tree follows the same
        // package, class, method and parameter order.
        return doNullParamCheck(pjp);
    }
    
    /**
     * Is called on all executions of methods of
     * org.belvinia.test.
     * 
     * @param pjp the intercepted join point
     * @return the result of the intercepted method
     * @throws Throwable
     */
    @Around(value = "execution(* org.belvinia.test..*(..,(*),..))")
    public Object checkTest(ProceedingJoinPoint pjp) throws Throwable {
        return doNullParamCheck(pjp);
    }
    
    /**
     * Checks the arguments and the result of the intercepted method against
     * the Nonnull and Nullable annotations.
     * 
     * @param pjp the intercepted join point
     * @return the result of the intercepted method
     * @throws Throwable
     */
    public Object doNullParamCheck(ProceedingJoinPoint pjp) throws Throwable {
        final MethodSignature methodSignature = (MethodSignature) pjp.getSignature();
        final Method method = methodSignature.getMethod();
        // The lookup is computed once per Method and cached; later calls with the same Method read
        // only PARAMETERS and RESULT. A method whose package lookup never finishes leaves no
        // entry, so it is retried on the next call. Threads racing on a first call may each compute
        // the same entries; RESULT is put last, so a Method found there has both.
        if (!RESULT.containsKey(method)) {
            final Boolean[] parameters = new Boolean[method.getParameterTypes().length];
            Boolean result = null;

            // Walk up the package hierarchy until an annotated package is
            // found.
            Package aPackage = method.getDeclaringClass().getPackage();
            packageParser: for (;;) {
                boolean packageAnnotated = false;
                packageAnnotationSearcher: for (final Annotation packageAnnotation : aPackage
                        .getAnnotations()) {
                    if (packageAnnotation instanceof Nonnull) {
                        // Make the parameters true, because they must always
                        // be non-null.
                        for (int i = 0; i != parameters.length; i++) {
                            parameters[i] = true;
                        }
                        result = true;
                        packageAnnotated = true;
                        break packageAnnotationSearcher;
                    } else if (packageAnnotation instanceof Nullable) {
                        // Make the parameters false, because they may be null.
                        for (int i = 0; i != parameters.length; i++) {
                            parameters[i] = false;
                        }
                        result = false;
                        packageAnnotated = true;
                        break packageAnnotationSearcher;
                    }
                }
                if (!packageAnnotated) {
                    // Get parent package
                    final String currentPackageName = aPackage.getName();
                    // Package.getPackage returns null for a package name that has no loaded
                    // Package, which ends the walk. A top-level package name with no dot makes
                    // lastIndexOf return -1, and substring then throws
                    // StringIndexOutOfBoundsException.
                    aPackage = Package.getPackage(currentPackageName.substring(0,
                            currentPackageName.lastIndexOf('.')));
                }

                // Class and method annotations are read once a package annotation is found or the
                // parent package cannot be resolved. The class level then overrides the package
                // default, and method and parameter annotations override both.
                if (packageAnnotated || aPackage == null) {
                    // Go through all parent classes of the current class,
                    // stopping at the first annotated one:
                    classParser: for (Class<?> theClass = method.getDeclaringClass();; theClass = theClass
                            .getSuperclass()) {
                        for (final Annotation classAnnotation : theClass
                                .getAnnotations()) {
                            if (classAnnotation instanceof Nonnull) {
                                // Make the parameters true, because they must
                                // always be non-null.
                                for (int i = 0; i != parameters.length; i++) {
                                    parameters[i] = true;
                                }
                                result = true;
                                break classParser;
                            } else if (classAnnotation instanceof Nullable) {
                                // Make the parameters false, because they may be
                                // null.
                                for (int i = 0; i != parameters.length; i++) {
                                    parameters[i] = false;
                                }
                                result = false;
                                break classParser;
                            }
                        }
                        // The climb stops at Object, or at once for an interface, since
                        // getSuperclass returns null there.
                        if (theClass.getSuperclass() == null) {
                            break;
                        }
                    }
                    // Check for annotations on the method itself
                    for (final Annotation methodAnnotation : method
                            .getAnnotations()) {
                        if (methodAnnotation instanceof Nonnull) {
                            // Make the result true, because it may not return
                            // null.
                            result = true;
                        } else if (methodAnnotation instanceof Nullable) {
                            // Make the result false, because it may return
                            // null.
                            result = false;
                        }
                    }

                    // Check for annotations on the parameters itself
                    for (int i = 0; i != method.getParameterAnnotations().length; i++) {
                        // Parameter annotations apply after the class and package defaults, so a
                        // Nullable parameter inside a Nonnull package is still allowed to be null.
                        for (int j = 0; j < method.getParameterAnnotations()[i].length; j++) {
                            if (method.getParameterAnnotations()[i][j] instanceof Nonnull) {
                                // Make the parameter true, because it must
                                // always be non-null.
                                parameters[i] = true;
                            } else if (method.getParameterAnnotations()[i][j] instanceof Nullable) {
                                // Make the parameter false, because it may be
                                // null.
                                parameters[i] = false;
                            }
                        }
                    }
                    PARAMETERS.put(method, parameters);
                    // The Boolean is wrapped because ConcurrentHashMap rejects null values, and
                    // result stays null when nothing was annotated.
                    RESULT.put(method, new BooleanWrapper(result));
                    // Now all annotations are gathered, ready to do the checks.
                    break packageParser;
                }
            }

        }
        final Object[] arguments = pjp.getArgs();
        final Boolean[] isNonnull = PARAMETERS.get(method);
        // Check that no argument which must be non-null is null.
        for (int i = 0; i != arguments.length; i++) {
            // A null entry means no annotation covered that parameter, so no check is made for it.
            // An entry is true only when Nonnull was the nearest annotation found.
            if (isNonnull[i] != null && isNonnull[i] && arguments[i] == null) {
                throw new IllegalArgumentException(
                        "Null argument detected where null ones are forbidden.");
            }
        }
        // proceed with the original method.
        final Object value = pjp.proceed();
        final Boolean isNonnullResult = RESULT.get(method).value();

        // Check for correct return result
        if (!"void".equals(method.getReturnType().getCanonicalName())
                && isNonnullResult != null && isNonnullResult && value == null) {
            throw new IllegalArgumentException(
                    "Null result detected where null is forbidden.");
        }
        return value;
    }

    /**
     * Aspectj application Management operation for the Singleton aspect.
     * 
     * @return The singleton instance of the aspect.
     */
    public static NullDetectionAspect aspectOf() {
        // The instance is null only when postClinit threw during static initialization. The
        // recorded cause is passed on with the exception.
        if (NullDetectionAspect.ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException(
                    "org.belvinia.NullDetectionAspect",
                    NullDetectionAspect.initFailureCause);
        }
        return NullDetectionAspect.ajc$perSingletonInstance;
    }

    /**
     * Aspectj application Management operation for the Singleton aspect.
     * 
     * @return Whether the singleton instance of the aspect exists.
     */
    public static boolean hasAspect() {
        if (NullDetectionAspect.ajc$perSingletonInstance != null) {
            return true;
        } else {
            return false;
        }
    }

    // Creates the singleton instance, keeping the cause of any failure for
    // aspectOf().
    static {
        // The exception is caught so that class loading still succeeds. The failure shows up later
        // through aspectOf() and hasAspect().
        try {
            NullDetectionAspect.postClinit();
        } catch (Throwable ex) {
            NullDetectionAspect.initFailureCause = ex;
        }
    }

    // Cause of a failed static initialization, reported by aspectOf().
    private static Throwable initFailureCause;

    // This is the singleton instance of the aspect. Its name depends
    // on the specific type of aspect you're declaring: "ajc$per<kind>Instance"
    public static NullDetectionAspect ajc$perSingletonInstance;

    /**
     * Only one instance is ever created, and the static block runs this exactly once.
     */
    private static void postClinit() {
        ajc$perSingletonInstance = new NullDetectionAspect();
    }
}
