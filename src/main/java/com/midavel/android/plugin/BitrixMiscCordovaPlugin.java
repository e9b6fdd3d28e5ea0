/*
 * Routes Cordova plugin actions to methods of the concrete subclass by reflection. Each
 * stringified JS argument is converted to the parameter type of a candidate method with the
 * action's name, and the first candidate that accepts every argument is invoked on this plugin.
 * Its PluginResult goes to the callback context. Candidates that fail are logged to the error
 * logger, and the next one is tried. The method list is read once per instance, while one static
 * deserializer, set up in the static block to read "yes"/"no" strings as booleans, is shared by
 * all instances.
 */
package com.midavel.android.plugin;

import com.midavel.android.JsonUtils;
import com.midavel.android.functional.Fn;
import com.midavel.android.log.Logger;

import flexjson.JSONDeserializer;
import flexjson.ObjectBinder;
import flexjson.factories.BooleanAsStringObjectFactory;

import java.lang.reflect.Method;
import java.lang.reflect.Type;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BitrixMiscCordovaPlugin extends CordovaPlugin {

	/**
	 * Compared by identity, so a method returning a subclass of PluginResult is rejected.
	 */
	private static final Class PLUGIN_METHOD_RETURN_TYPE = PluginResult.class;
	
	/**
	 * getDeclaredMethods on the runtime class yields only methods declared by the concrete
	 * subclass, not inherited ones, and in no specified order, so "first match" follows that
	 * order.
	 */
	private final Method[] methods = getClass().getDeclaredMethods();
	private static final JSONDeserializer jsonDeserializer = new JSONDeserializer();
	
	protected final Logger
		logger = new Logger(getClass().getSimpleName()),
		failLogger = new Logger(String.format("%s/error", getClass().getSimpleName()));
	
	static {
		jsonDeserializer.use(Boolean.class, new BooleanAsStringObjectFactory("yes", "no") {
			@Override
			public Object instantiate(ObjectBinder context, Object value, Type targetType, Class targetClass) {
				// The factory alone reads a JSON true as false.
				return value instanceof Boolean ? value : super.instantiate(context, value, targetType, targetClass);
			}
		});
	}

	/**
	 * Returns true only when a method matched, ran and returned a non-null result, which then goes
	 * to the page's callback. Any exception, including one thrown inside the invoked method, is
	 * printed and yields false.
	 */
	@Override
	public boolean execute(final String methodName, final JSONArray jsonArgs, CallbackContext callbackContext) throws JSONException {
		boolean success = false;
		
		try {
			// A failed lookup throws here and ends in the catch below, so execute returns false
			// and sends nothing.
			final MethodMatch methodMatch = pickMatchingMethod(methodName, JsonUtils.stringify(jsonArgs));
			String argumentTypesString = StringUtils.join(Fn.map(methodMatch.argumentTypes, Fn.ToString), ", ");
			logger.log("invoking %s(%s)", methodName, argumentTypesString);

			// An exception thrown inside the target arrives wrapped in InvocationTargetException
			// and is caught by the same catch.
			PluginResult result = (PluginResult) methodMatch.method.invoke(this, methodMatch.arguments);
			// Throwing keeps success false, so no callback is sent for a null result.
			if (result == null)
				throw new NullPointerException("result is null");

			success = true;
			callbackContext.sendPluginResult(result);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return success;
	}

	// Picks the first same-named annotated method whose signature accepts the JS arguments
	private MethodMatch pickMatchingMethod(final String methodName, String[] jsArguments) throws MethodMatchException {
		final Method[] namesakes = Fn.filter(methods, new Fn.Unary<Boolean, Method>() {
			@Override
			public Boolean apply(Method m) {
				return m.getName().equals(methodName);
			}
		});
		if (namesakes.length == 0)
			throw new MethodMatchException("JS method '%s' has no method associated with it", methodName);

		for (final Method method : namesakes) {
			try {
				final MiscJsAPI apiAnnotation = method.getAnnotation(MiscJsAPI.class);
				if (apiAnnotation == null)
					throw new MethodPickException("method '%s' has no MiscJsAPI annotation", methodName);

				logger.log("-----");
				logger.log("trying %s(%s)", methodName, apiAnnotation.logArguments() ? String.format(" with arguments: '%s'", StringUtils.join(jsArguments, ", ")) : ", arguments logging is forbidden for this method");
				final Class actionMethodReturnType = method.getReturnType();
				if (actionMethodReturnType != PLUGIN_METHOD_RETURN_TYPE)
					throw new MethodPickException("method '%s' return type is '%s' rather than '%s'", methodName, actionMethodReturnType.getSimpleName(), PLUGIN_METHOD_RETURN_TYPE.getSimpleName());

				final Class[] methodArgumentTypes = method.getParameterTypes();
				// No optional or variable parameters: two JS arguments against a three-parameter
				// method rejects that candidate.
				if (jsArguments.length != methodArgumentTypes.length)
					throw new MethodPickException("method '%s' requires %s arguments, but %s given", methodName, methodArgumentTypes.length, jsArguments.length);

				final Object[] methodArguments = new Object[methodArgumentTypes.length];

				for (int i = 0; i < methodArgumentTypes.length; i++) {
					final Class argType = methodArgumentTypes[i];

					Object object;
					try {
						// JSONObject and JSONArray parameters are parsed straight from the
						// argument text; every other type goes through the shared deserializer.
						if (argType == JSONObject.class)
							object = new JSONObject(jsArguments[i]);
						else if (argType == JSONArray.class)
							object = new JSONArray(jsArguments[i]);
						else {
							// Quotes String arguments so the deserializer sees a JSON string
							// literal, e.g. abc becomes "abc" and a"b becomes "a\"b".
							String jsonizedJsArgument = (argType == String.class) ? JSONObject.quote(jsArguments[i]) : jsArguments[i];
							object = jsonDeserializer.deserialize(jsonizedJsArgument, argType);
						}
					} catch (Exception e) {
						// A conversion failure rejects only this candidate; wrapping it lets the
						// loop catch it and try the next namesake.
						throw new MethodPickException(e);
					}

					methodArguments[i] = object;
				}

				return new MethodMatch(method, methodArguments, methodArgumentTypes);
			} catch (MethodPickException e) {
				// The reason is logged and the loop moves on; only exhausting all namesakes
				// reaches the throw below.
				failLogger.log("%s", e.toString());
			}
		}

		throw new MethodMatchException("no matching method found for JS method '%s'", methodName);
	}

	/**
	 * Rejects one candidate inside the loop, whereas MethodMatchException ends the whole lookup.
	 */
	private class MethodPickException extends Exception {
		public MethodPickException(String format, Object... args) {
			super(String.format(format, args));
		}

		public MethodPickException(Throwable e) {
			super(e);
		}
	}

	private class MethodMatchException extends Exception {
		public MethodMatchException(String format, Object... args) {
			super(String.format(format, args));
		}
	}

	/**
	 * Holds the chosen method, its converted arguments, and the parameter types that execute
	 * prints in its log line.
	 */
	private class MethodMatch {
		public final Method method;
		public final Object[] arguments;
		public final Class[] argumentTypes;

		public MethodMatch(Method method, Object[] arguments, Class[] argumentTypes) {
			this.method = method;
			this.arguments = arguments;
			this.argumentTypes = argumentTypes;
		}
	}
}
