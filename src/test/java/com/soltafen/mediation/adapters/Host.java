package com.soltafen.mediation.adapters;

import com.soltafen.mediation.adapter.parameters.MaxAdapterInitializationParameters;
import com.soltafen.mediation.adapter.parameters.MaxAdapterResponseParameters;
import com.soltafen.mediation.adapter.parameters.MaxAdapterSignalCollectionParameters;
import com.soltafen.sdk.soltafenSdk;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The mediation host's part, for the tests and the example: it loads the adapter by class name,
 * hands it parameters, and writes down each call that reaches its listeners.
 */
final class Host {

    static final String ADAPTER_CLASS = "com.soltafen.mediation.adapters.AdnMediationAdapter";

    private Host() {
    }

    static MediationAdapterBase loadAdapter(soltafenSdk sdk) throws ReflectiveOperationException {
        return (MediationAdapterBase) Class.forName(ADAPTER_CLASS).getConstructor(soltafenSdk.class).newInstance(sdk);
    }

    /**
     * A listener of the given type that adds each call, with its arguments, to calls.
     */
    static <T> T listener(Class<T> type, List<String> calls) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
            return null;
        }));
    }

    /**
     * Parameters of every kind that answer each getter by its name from answers, false or null
     * where answers has no such name.
     */
    @SuppressWarnings("unchecked")
    static <T> T parameters(Map<String, Object> answers) {
        Class<?>[] types = {MaxAdapterInitializationParameters.class, MaxAdapterSignalCollectionParameters.class, MaxAdapterResponseParameters.class};
        return (T) Proxy.newProxyInstance(Host.class.getClassLoader(), types, (proxy, method, args) -> {
            Object answer = answers.get(method.getName());
            return answer == null && method.getReturnType() == boolean.class ? Boolean.FALSE : answer;
        });
    }
}
