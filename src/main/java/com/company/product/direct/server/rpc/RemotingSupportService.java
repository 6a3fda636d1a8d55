package com.company.product.direct.server.rpc;

import com.company.product.direct.server.rpc.annotations.RemotingApi;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportInvocationException;
import com.company.product.direct.server.rpc.exceptions.ExtDirectSupportNoSuchSignatureException;
import com.company.product.direct.server.rpc.model.RemotingMethod;
import com.company.product.direct.util.serialization.RuntimeTypeAdaptor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * The registry of remoting actions: every {@link RpcDefinition} bean carrying
 * {@link RemotingApi}, named after its class, with its {@link RemotingApiMethod} methods.
 */
@Service
public class RemotingSupportService {
    private static final System.Logger LOGGER = System.getLogger(RemotingSupportService.class.getName());

    /**
     * actions and methods share the same keys, the class's simple name. The TreeMap keeps the
     * descriptor's actions in name order.
     */
    private final Map<String, Object> actions = new HashMap<>();
    private final Map<String, Map<String, RemotingMethod>> methods = new TreeMap<>();
    private final List<RuntimeTypeAdaptor> typeAdaptors;

    /**
     * @param definitions The action beans.
     * @param typeAdaptors The type adaptor beans of the router's Gson.
     */
    public RemotingSupportService(ObjectProvider<RpcDefinition> definitions,
            ObjectProvider<RuntimeTypeAdaptor> typeAdaptors) {
        // This list keeps @Order and Ordered order, and adaptors are registered in Gson in that
        // order.
        this.typeAdaptors = typeAdaptors.orderedStream().toList();

        definitions.orderedStream().forEach(bean -> {
            // getUserClass looks past a CGLIB proxy subclass, so the annotations and the action
            // name come from the declared class.
            Class<?> type = ClassUtils.getUserClass(bean);

            if (AnnotatedElementUtils.hasAnnotation(type, RemotingApi.class)) {
                Map<String, RemotingMethod> actionMethods = new LinkedHashMap<>();

                // Methods are keyed by name alone. A later annotated method with the same name,
                // such as an overload or a superclass version, replaces the earlier one.
                ReflectionUtils.doWithMethods(type, method -> {
                    // This lets annotated methods that are not public still be invoked by
                    // dispatch.
                    ReflectionUtils.makeAccessible(method);
                    actionMethods.put(method.getName(), new RemotingMethod(method,
                            AnnotatedElementUtils.findMergedAnnotation(method, RemotingApiMethod.class)));
                }, method -> AnnotatedElementUtils.hasAnnotation(method, RemotingApiMethod.class));
                // Classes with the same simple name in different packages collide. The bean that
                // comes later in order replaces the earlier one.
                actions.put(type.getSimpleName(), bean);
                methods.put(type.getSimpleName(), actionMethods);
                LOGGER.log(System.Logger.Level.INFO, "Remoting action {0}: {1}",
                        type.getSimpleName(), actionMethods.keySet());
            }
        });
    }

    /**
     * @return The type adaptors of the router's Gson; empty when there are none.
     */
    public List<RuntimeTypeAdaptor> getTypeAdaptors() {
        return typeAdaptors;
    }

    /**
     * @param action The action name.
     * @param method The method name.
     * @return Whether the action has such a remoting method.
     */
    public boolean exists(String action, String method) {
        // A null action makes the TreeMap throw NullPointerException instead of returning false. A
        // null method name gives false.
        return methods.containsKey(action) && methods.get(action).containsKey(method);
    }

    /**
     * @param action The action name.
     * @param method The method name.
     * @return The Java method.
     * @throws ExtDirectSupportNoSuchSignatureException When there is no such method.
     */
    public Method getMethod(String action, String method) throws ExtDirectSupportNoSuchSignatureException {
        return getMetadata(action, method).getMethod();
    }

    /**
     * @param action The action name.
     * @param method The method name.
     * @return The remoting method.
     * @throws ExtDirectSupportNoSuchSignatureException When there is no such method.
     */
    public RemotingMethod getMetadata(String action, String method) throws ExtDirectSupportNoSuchSignatureException {
        if (!exists(action, method)) {
            throw new ExtDirectSupportNoSuchSignatureException("No remoting method " + action + "." + method);
        }

        return methods.get(action).get(method);
    }

    /**
     * @return The remoting methods of each action, by action name, for the API descriptor.
     */
    public Map<String, List<RemotingMethod>> getMetadata() {
        Map<String, List<RemotingMethod>> metadata = new LinkedHashMap<>();
        // The map and lists are new on each call, so callers can change them without touching the
        // registry. The RemotingMethod objects are shared.
        methods.forEach((action, actionMethods) -> metadata.put(action, new ArrayList<>(actionMethods.values())));
        return metadata;
    }

    /**
     * @param action The action name.
     * @param method The method name.
     * @return Whether the method may be called inside a batch.
     * @throws ExtDirectSupportNoSuchSignatureException When there is no such method.
     */
    public boolean isBatchingAllowed(String action, String method) throws ExtDirectSupportNoSuchSignatureException {
        return getMetadata(action, method).isBatchingAllowed();
    }

    /**
     * Invokes a remoting method on its action bean.
     *
     * @param action The action name.
     * @param method The Java method.
     * @param parameters The parameters, an {@code Object[]}.
     * @return What the method returned.
     * @throws ExtDirectSupportInvocationException When the method could not be invoked or threw;
     *                                             the cause is the error.
     * @throws ExtDirectSupportNoSuchSignatureException When there is no such action.
     */
    public Object dispatch(String action, Method method, Object parameters)
            throws ExtDirectSupportInvocationException, ExtDirectSupportNoSuchSignatureException {
        Object bean = actions.get(action);

        if (bean == null) {
            throw new ExtDirectSupportNoSuchSignatureException("No remoting action " + action);
        }

        try {
            // parameters must be an Object[] in the method's parameter order. Any other type fails
            // the cast with an unwrapped ClassCastException. A null array counts as no arguments.
            return method.invoke(bean, (Object[]) parameters);
        } catch (InvocationTargetException e) {
            // The target exception is unwrapped, so the cause is what the method itself threw and
            // not the reflection wrapper.
            throw new ExtDirectSupportInvocationException("At " + action + "." + method.getName(),
                    e.getTargetException());
        } catch (IllegalAccessException | IllegalArgumentException e) {
            // A wrong argument count or type arrives here as IllegalArgumentException and is
            // wrapped the same way.
            throw new ExtDirectSupportInvocationException("At " + action + "." + method.getName(), e);
        }
    }
}
