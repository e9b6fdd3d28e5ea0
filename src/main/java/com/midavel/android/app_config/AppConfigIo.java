/*
 * Loads configuration values into an annotated config object tree and can write them back out as
 * XML. load first walks the object reflectively to build one Binding per annotated value. It then
 * reads parameters from a bundled base XML, a custom XML and a server JSON object, tagging each
 * with a priority. Dictionary bindings are expanded into one binding per matching parameter key,
 * after which mergeAssignAndApplyParameters picks a parameter for every binding through staged
 * rules and writes each value through the adapter registered for its class. Observers are notified
 * only after all values are written.
 */
package com.midavel.android.app_config;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import com.midavel.android.R;
import com.midavel.android.Utils;
import com.midavel.android.app_config.parameter_adapters.BitmapParameterIoAdapter;
import com.midavel.android.app_config.parameter_adapters.BooleanParameterIoAdapter;
import com.midavel.android.app_config.parameter_adapters.ColorParameterIoAdapter;
import com.midavel.android.app_config.parameter_adapters.FloatParameterIoAdapter;
import com.midavel.android.app_config.parameter_adapters.IntegerParameterIoAdapter;
import com.midavel.android.app_config.parameter_adapters.ParameterIoAdapter;
import com.midavel.android.app_config.parameter_adapters.StringParameterIoAdapter;
import com.midavel.android.functional.Fn;
import com.midavel.android.log.Logger;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppConfigIo {
    /**
     * Top-level id segment that every binding id starts with; e.g. a field named "ui" directly on
     * the config object becomes "config.ui".
     */
    public static final String ROOT_OBJECT_ID = "config";
    /**
     * Separator between id segments, also used to split a dictionary's id from its keys.
     */
    public static final String ID_OBJECT_NAME_DELIMITER = ".";

    /**
     * Output location for generated resources on external storage; the XML file goes into its raw
     * subdirectory.
     */
    public static final File GENERATED_RESOURCE_DIRECTORY = new File(Environment.getExternalStorageDirectory(), "data/bitrixres/res/");
    private static final File GENERATED_XML_DIRECTORY = new File(GENERATED_RESOURCE_DIRECTORY, "raw/");
    protected static final File GENERATED_XML_PATH = new File(GENERATED_XML_DIRECTORY, "app_config.xml");
    /**
     * Source priorities: a higher number overrides a lower one when two parameters share an id, so
     * server beats custom XML, custom beats base XML, and adapter defaults lose to everything.
     */
    private static final int PARAMETER_PRIORITY_DEFAULT = 0;
    private static final int PARAMETER_PRIORITY_BASE = 1;
    private static final int PARAMETER_PRIORITY_CUSTOM = 2;
    private static final int PARAMETER_PRIORITY_SERVER = 3;
    private static final Logger LOGGER = new Logger(AppConfigIo.class.getSimpleName());
    /**
     * Adapters keyed by value class; a field type with no entry here is treated as a nested config
     * object rather than a value.
     */
    protected class ParameterIoAdapterMap extends HashMap<Class, ParameterIoAdapter> {}

    protected final Context context;
    private final ParameterIoAdapterMap parameterIoAdapters = new ParameterIoAdapterMap();

    public AppConfigIo(Context context) {
        this.context = context;
        // Must run before load, since traversal decides value versus nested object by looking up
        // this map.
        initParameterAdapters(parameterIoAdapters);
    }

    /**
     * Primitive and boxed forms share one adapter instance so int and Integer fields are handled
     * alike. Clearing first means repeated calls leave only these entries.
     */
    protected void initParameterAdapters(ParameterIoAdapterMap parameterAdapters) {
        parameterAdapters.clear();
        BooleanParameterIoAdapter booleanAdapter = new BooleanParameterIoAdapter();
        IntegerParameterIoAdapter integerAdapter = new IntegerParameterIoAdapter();
        FloatParameterIoAdapter floatAdapter = new FloatParameterIoAdapter();
        parameterAdapters.put(Boolean.TYPE, booleanAdapter);
        parameterAdapters.put(Boolean.class, booleanAdapter);
        parameterAdapters.put(Integer.TYPE, integerAdapter);
        parameterAdapters.put(Integer.class, integerAdapter);
        parameterAdapters.put(Float.TYPE, floatAdapter);
        parameterAdapters.put(Float.class, floatAdapter);
        parameterAdapters.put(String.class, new StringParameterIoAdapter());
        parameterAdapters.put(Color.class, new ColorParameterIoAdapter());
        parameterAdapters.put(Bitmap.class, new BitmapParameterIoAdapter(context));
    }

    /**
     * The callback, when given, receives the zero-based index of each binding just before its
     * value is applied; null disables it.
     */
    public void load(AppConfig appConfig, JSONObject json, Fn.VoidUnary<Integer> parameterApplyCallback) {
        // Bindings must exist before dictionary expansion and assignment; this step also
        // instantiates null nested objects and installs empty dictionaries.
        Collection<Binding> bindings = traverseAndInitializeObject(appConfig, ROOT_OBJECT_ID);

        Document baseXml = XmlConfig.read(context.getResources().openRawResource(R.raw.base_app_config));
        Document customXml = XmlConfig.read(openCustomXmlConfig());

        // A null parent id makes the XML root element's tag the first id segment, so ids only
        // match the bindings when the root element is named like ROOT_OBJECT_ID.
        Collection<Parameter> baseParameters = parseXml(baseXml, null, PARAMETER_PRIORITY_BASE);
        Collection<Parameter> customParameters = parseXml(customXml, null, PARAMETER_PRIORITY_CUSTOM);
        // JSON keys are nested under ROOT_OBJECT_ID directly, so the server object has no root
        // wrapper; e.g. {"ui":{"color":"red"}} yields "config.ui.color".
        Collection<Parameter> serverParameters = parseJson(json, ROOT_OBJECT_ID);

        // Keeps only the highest-priority parameter per id; this merged set is used solely to
        // discover which dictionary keys exist.
        Collection<Parameter> parametersForReplacement = mergeParametersUsingPriorityOnly(baseParameters, customParameters, serverParameters);
        replaceDictionaryBindingsWithKeyBindings(bindings, parametersForReplacement);

        // Lists are given lowest priority first, but they are re-sorted by priority inside, so the
        // result does not depend on this order.
        mergeAssignAndApplyParameters(bindings, parameterApplyCallback, baseParameters, customParameters, serverParameters);
        // Generation runs after assignment so it sees final values, and is switched on by a
        // boolean resource.
        if( context.getResources().getBoolean(R.bool.appConfigGenerateResources) ) {
            generateResources(bindings);
        }
        appConfig.notifyConfigurationObservers();
    }

    /**
     * Recursively walks the declared (not inherited) fields of object in the order
     * getDeclaredFields returns them, producing bindings depth-first. Only fields annotated with
     * AppConfig.Value and a non-empty name take part. The annotation's valueClass overrides the
     * field type when it is not Void.TYPE; e.g. a dictionary field can name the type of its
     * entries this way.
     */
    private Collection<Binding> traverseAndInitializeObject(Object object, String parentId) {
        final LinkedList<Binding> bindings = new LinkedList<Binding>();
        for( Field field : object.getClass().getDeclaredFields() ) {
            AppConfig.Value annotation = field.getAnnotation(AppConfig.Value.class);
            if( annotation == null || annotation.name().isEmpty()) {
                continue;
            }
            Class<?> specifiedFieldCalss = field.getType();
            // Ids chain the parent id and the annotation name; e.g. field "color" in the object
            // bound at "config.ui" gets "config.ui.color".
            String id = makeId(parentId, annotation.name());
            boolean isDictionary = field.getType().equals(AppConfig.Dictionary.class);
            Class valueClass;
            if( annotation.valueClass() != Void.TYPE ) {
                valueClass = annotation.valueClass();
            } else {
                valueClass = field.getType();
            }

            // Values with an adapter and dictionaries are bound directly; any other field is a nested config object.
            if( parameterIoAdapters.containsKey(valueClass) || isDictionary ) {
                FieldReference reference = new FieldReference(object, field);
                bindings.add(new Binding(id, valueClass, annotation.deprecatedBy(), annotation.deprecationGroup(), annotation.discardInPresenseOf(), annotation.fallback(), reference));
                if( isDictionary ) {
                    // A fresh dictionary replaces any existing one, so keys from an earlier load
                    // do not survive.
                    reference.write(new AppConfig.Dictionary());
                }
            } else {
                try {
                    field.setAccessible(true);
                    Object value = field.get(object);
                    if( value == null ) {
                        // A null nested object is created with its no-argument constructor; an
                        // existing one is kept and its fields are bound in place.
                        value = specifiedFieldCalss.newInstance();
                    }
                    field.set(object, value);
                    bindings.addAll(traverseAndInitializeObject(value, id));
                } catch( IllegalAccessException e ) {
                    // On failure the field's whole subtree contributes no bindings, so later
                    // stages never see it.
                    e.printStackTrace();
                } catch( InstantiationException e ) {
                    e.printStackTrace();
                }
            }
        }
        return bindings;
    }

    /**
     * Default parameters use priority 0, below every real source, and carry the adapter's textual
     * default so they go through the same read path as loaded values.
     */
    private Parameter createDefaultParameter(String id, Class valueClass) {
        final String value = parameterIoAdapters.get(valueClass).defaultParameterValue();
        return new Parameter(id, value, PARAMETER_PRIORITY_DEFAULT, false);
    }

    /**
     * Recursively flattens elements into leaf parameters; only elements without child elements
     * become parameters, carrying their text content. At the top level (parentBindingId null) a
     * childless element is ignored and the root tag starts every id, e.g.
     * <config><ui><color>red</color></ui></config> yields id "config.ui.color" with value "red".
     */
    private Collection<Parameter> parseXml(Node element, String parentBindingId, int parameterPriority) {
        final Collection<Parameter> parameters = new LinkedList<Parameter>();
        for( Element child : xmlGetNodeChildElements(element) ) {
            String id = child.getTagName();
            if( parentBindingId != null ) {
                id = makeId(parentBindingId, id);
            }

            final Collection<Parameter> childValues = parseXml(child, id, parameterPriority);
            if( !childValues.isEmpty() ) {
                parameters.addAll(childValues);
            } else if( parentBindingId != null ) {
                parameters.add(new Parameter(id, child.getTextContent(), parameterPriority, false));
            }
        }
        return parameters;
    }

    /**
     * Recurses into every value that is a JSON object; any other value is read through getString,
     * and all results get server priority. A key that fails both reads is printed and skipped.
     */
    private Collection<Parameter> parseJson(JSONObject json, String parentBindingId) {
        Collection<Parameter> parameters = new LinkedList<Parameter>();
        final Iterator<String> keyIterator = json.keys();
        while( keyIterator.hasNext() ) {
            final String key = keyIterator.next();
            final String id = makeId(parentBindingId, key);
            try {
                // getJSONObject throws for non-object values, which routes leaf values to the
                // string branch.
                final JSONObject value = json.getJSONObject(key);
                parameters.addAll(parseJson(value, id));
            } catch( JSONException e ) {
                try {
                    final String value = json.getString(key);
                    parameters.add(new Parameter(id, value, PARAMETER_PRIORITY_SERVER, true));
                } catch( JSONException e1 ) {
                    e1.printStackTrace();
                }
            }
        }
        return parameters;
    }

    /**
     * Keeps, per id, the parameter with the strictly highest priority; on a tie the one seen first
     * stays. E.g. base "config.a" (priority 1) and server "config.a" (priority 3) merge to the
     * server one. Returns a view of the map's values in no particular order.
     */
    private Collection<Parameter> mergeParametersUsingPriorityOnly(Collection<Parameter>... parameterLists) {
        final Map<String, Parameter> mergedParameters = new HashMap<String, Parameter>();
        for( Collection<Parameter> parameters : parameterLists ) {
            for( Parameter parameter : parameters ) {
                Parameter mergedParameter = mergedParameters.get(parameter.id);
                if( mergedParameter == null || mergedParameter.priority < parameter.priority ) {
                    mergedParameter = parameter;
                }
                mergedParameters.put(parameter.id, mergedParameter);
            }
        }
        return mergedParameters.values();
    }

    /**
     * Assigns parameters in stages, each later stage filling only bindings still without one:
     * deprecation groups, direct id lookup, fallback id, adapter default; the discard rules run
     * before the default. Values are then written in bindings order.
     */
    private void mergeAssignAndApplyParameters(Collection<Binding> bindings, Fn.VoidUnary<Integer> parameterApplyCallback, Collection<Parameter>... parameterLists) {
        // At least one list is required; empty lists inside it are fine.
        if( parameterLists.length == 0 ) {
            throw new RuntimeException("empty parameterLists");
        }

        final List<Parameter> prioritizedParameters = new LinkedList<Parameter>();
        for( Collection<Parameter> parameters : parameterLists ) {
            for( Parameter parameter : parameters ) {
                prioritizedParameters.add(parameter);
            }
        }
        // Sorts by descending priority; Collections.sort is stable, so equal priorities keep their
        // list order. Every later lookup returns the first match, which is therefore the
        // highest-priority parameter for an id.
        Collections.sort(prioritizedParameters, new Comparator<Parameter>() {
            @Override
            public int compare(Parameter lhs, Parameter rhs) {
                final int result;
                if( lhs.priority > rhs.priority ) {
                    result = -1;
                } else if( lhs.priority < rhs.priority ) {
                    result = +1;
                } else {
                    result = 0;
                }
                return result;
            }
        });

        // Groups bindings whose deprecatedBy names an existing binding. Bindings sharing a
        // non-empty deprecationGroup share one generated group name; a binding with an empty
        // deprecationGroup gets a group of its own, because the name lookup is skipped for it.
        final Map<String, Collection<Binding>> deprecationGroups = new HashMap<String, Collection<Binding>>();
        final Map<String, String> newDeprecationGroupNames = new HashMap<String, String>();
        for( Binding binding : bindings ) {
            if( !binding.deprecatedBy.isEmpty() && findBinding(bindings, binding.deprecatedBy) != null ) {

                String deprecationGroupName = null;
                if( !binding.deprecationGroup.isEmpty() ) {
                    deprecationGroupName = newDeprecationGroupNames.get(binding.deprecationGroup);
                }
                if( deprecationGroupName == null ) {
                    deprecationGroupName = createUniqueDeprecationGroupName();
                    newDeprecationGroupNames.put(binding.deprecationGroup, deprecationGroupName);
                }

                Collection<Binding> deprecationGroup = deprecationGroups.get(deprecationGroupName);
                if( deprecationGroup == null ) {
                    deprecationGroup = new LinkedList<Binding>();
                    deprecationGroups.put(deprecationGroupName, deprecationGroup);
                }
                deprecationGroup.add(binding);
            }
        }

        // Links each deprecated binding to the binding that replaces it; the inverse view answers
        // the opposite question, and a binding on either side counts as handled by deprecation.
        final BiMap<Binding, Binding> deprecatedBindingLinks = HashBiMap.create();
        final Map<String, Integer> deprecationGroupMaxPriorities = new HashMap<String, Integer>();
        // For each group, decides whether the deprecated ids or their replacements carry the
        // better source by comparing the highest priority found on either side; missing parameters
        // count as default priority 0.
        for( Map.Entry<String, Collection<Binding>> deprecationGroupEntry : deprecationGroups.entrySet() ) {
            final String deprecationGroupName = deprecationGroupEntry.getKey();
            final Collection<Binding> deprecationGroup = deprecationGroupEntry.getValue();
            final Map<Binding, Parameter> deprecatedParameters = new HashMap<Binding, Parameter>();
            final Map<Binding, Parameter> newParameters = new HashMap<Binding, Parameter>();
            final Collection<Binding> newBindings = new LinkedList<Binding>();
            int maxDeprecatedParameterPriority = 0;
            int maxNewParameterPriority = 0;
            for( Binding binding : deprecationGroup ) {
                final Binding newBinding = findBinding(bindings, binding.deprecatedBy);
                newBindings.add(newBinding);
                deprecatedBindingLinks.put(binding, newBinding);
                final Parameter deprecatedParameter = findParameter(prioritizedParameters, binding.id);
                final Parameter newParameter = findParameter(prioritizedParameters, binding.deprecatedBy);
                deprecatedParameters.put(binding, deprecatedParameter);
                newParameters.put(newBinding, newParameter);
                final int deprecatedParameterPriority = deprecatedParameter != null ? deprecatedParameter.priority : PARAMETER_PRIORITY_DEFAULT;
                final int newParameterPriority = newParameter != null ? newParameter.priority : PARAMETER_PRIORITY_DEFAULT;
                maxDeprecatedParameterPriority = Math.max(deprecatedParameterPriority, maxDeprecatedParameterPriority);
                maxNewParameterPriority = Math.max(newParameterPriority, maxNewParameterPriority);
            }
            final Map<Binding, Parameter> bestParameters;
            final Collection<Binding> bestBidings;
            final Collection<Binding> otherBindings;
            // Ties go to the new bindings. E.g. a deprecated id set in custom XML (2) and its new
            // id only in base XML (1): 2 beats 1, so the deprecated side wins and its value is
            // used for both.
            if( maxNewParameterPriority >= maxDeprecatedParameterPriority ) {
                bestParameters = newParameters;
                bestBidings = newBindings;
                otherBindings = deprecationGroup;
            } else {
                bestParameters = deprecatedParameters;
                bestBidings = deprecationGroup;
                otherBindings = newBindings;
            }
            final int maxPriority = Math.max(maxNewParameterPriority, maxDeprecatedParameterPriority);
            deprecationGroupMaxPriorities.put(deprecationGroupName, maxPriority);
            for( Binding binding : bestBidings ) {
                Parameter parameter = bestParameters.get(binding);
                // On the winning side only parameters at the group's top priority survive; a lower
                // one becomes null, so that binding later falls to its fallback or the default
                // instead of mixing sources.
                if( parameter != null && parameter.priority != maxPriority ) {
                    parameter = null;
                }
                binding.setParameter(parameter);
            }
            // The losing side copies its linked partner's parameter, which relies on the winning
            // side having been set just above. The lookup tries the deprecated-to-new direction
            // first, then the inverse.
            for( Binding binding : otherBindings ) {
                Binding betterBinding = deprecatedBindingLinks.get(binding);
                if( betterBinding == null ) {
                    betterBinding = deprecatedBindingLinks.inverse().get(binding);
                }
                binding.setParameter(betterBinding.getParameter());
            }
        }

        // Bindings not linked by deprecation and still empty take the highest-priority parameter
        // with their own id; for a binding inside a deprecation group, only parameters at or above
        // that group's maximum priority count.
        for( Binding binding : bindings ) {
            if( !deprecatesOrIsDeprecated(deprecatedBindingLinks, binding) && binding.getParameter() == null ) {
                final String deprecationGroupName = getDeprecationGroupName(deprecationGroups, binding);
                if( deprecationGroupName != null ) {
                    final int deprecationGroupMaxPriority = deprecationGroupMaxPriorities.get(deprecationGroupName);
                    binding.setParameter(findPrioritizedParameter(prioritizedParameters, binding.id, deprecationGroupMaxPriority));
                } else {
                    binding.setParameter(findParameter(prioritizedParameters, binding.id));
                }
            }
        }


        // A binding still empty borrows the highest-priority parameter stored under its fallback
        // id; e.g. fallback "config.ui.color" lets "config.ui.accent" reuse that value when it has
        // none of its own.
        for( Binding binding : bindings ) {
            if( !binding.fallbackParameter.isEmpty() && binding.getParameter() == null ) {
                binding.setParameter(findParameter(prioritizedParameters, binding.fallbackParameter));
            }
        }

        // A binding loses its parameter when a parameter with the discardInPresenseOf id exists.
        // For deprecation-linked bindings that parameter must also reach the binding's own
        // priority, so a base value (1) cannot discard a server value (3).
        for( Binding binding : bindings ) {
           if( !binding.discardInPresenseOf.isEmpty() && binding.getParameter() != null ) {
               Parameter specialParameter;
               if( !deprecatedBindingLinks.containsKey(binding) && !deprecatedBindingLinks.inverse().containsKey(binding) ) {
                   specialParameter = findParameter(prioritizedParameters, binding.discardInPresenseOf);
               } else {
                   specialParameter = findPrioritizedParameter(prioritizedParameters, binding.discardInPresenseOf, binding.getParameter().priority);
               }
               if( specialParameter != null ) {
                   binding.setParameter(null);
               }
           }
        }

        // Runs last so every binding ends with a parameter, including those emptied by the discard
        // rule.
        for( Binding binding : bindings ) {
            if( binding.getParameter() == null ) {
                binding.setParameter(createDefaultParameter(binding.id, binding.valueClass));
            }
        }

        // The index counts bindings in collection order, including the dictionary key bindings
        // appended during expansion.
        int bindingIndex = 0;
        for( Binding binding : bindings ) {
            if( parameterApplyCallback != null ) {
                parameterApplyCallback.apply(bindingIndex++);
            }
            // Key bindings use their dictionary's value class, so they resolve to that entry
            // type's adapter.
            final ParameterIoAdapter parameterIoAdapter = parameterIoAdapters.get(binding.valueClass);
            binding.applyParameter(parameterIoAdapter);
        }
    }

    private String createUniqueDeprecationGroupName() {
        return Utils.createUniqueName("deprecation_group");
    }

    /**
     * Linear search returning the first binding with the id, or null; the deprecation checks treat
     * null as the replacement not being bound.
     */
    private Binding findBinding(Collection<Binding> bindings, String id) {
        for( Binding binding : bindings ) {
            if( binding.id.equals(id) ) {
                return binding;
            }
        }
        return null;
    }

    /**
     * Returns the first match, which is the highest-priority one when the list is sorted as in
     * mergeAssignAndApplyParameters.
     */
    private Parameter findParameter(Collection<Parameter> parameters, String id) {
        for( Parameter parameter : parameters ) {
            if( parameter.id.equals(id) ) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * In a descending-sorted list this returns the top parameter for the id only if its priority
     * reaches the threshold; e.g. threshold 2 with the id present only in base XML (1) gives null.
     */
    private Parameter findPrioritizedParameter(Collection<Parameter> parameters, String id, int priority) {
        for( Parameter parameter : parameters ) {
            if( parameter.id.equals(id) && parameter.priority >= priority ) {
                return parameter;
            }
        }
        return null;
    }

    /**
     * Linear scan over the groups; null when the binding belongs to none.
     */
    private String getDeprecationGroupName(Map<String, Collection<Binding>> deprecationGroups, Binding binding) {
        for( Map.Entry<String, Collection<Binding>> deprecationGroupEntry : deprecationGroups.entrySet() ) {
            if( deprecationGroupEntry.getValue().contains(binding) ) {
                return deprecationGroupEntry.getKey();
            }
        }
        return null;
    }

    private boolean deprecatesOrIsDeprecated(BiMap<Binding, Binding> deprecatedBindingLinks, Binding binding) {
        return deprecatedBindingLinks.containsKey(binding) || deprecatedBindingLinks.inverse().containsKey(binding);
    }

    /**
     * Turns each dictionary binding into one binding per parameter whose id extends it by the
     * delimiter, then drops the dictionary binding itself. E.g. dictionary "config.strings" and
     * parameter "config.strings.title" add a binding writing key "title"; "config.strings.a.b"
     * gives key "a.b". The new bindings carry no deprecation, discard or fallback rules, and
     * bindings must be mutable since this adds to and removes from it.
     */
    private void replaceDictionaryBindingsWithKeyBindings(Collection<Binding> bindings, Collection<Parameter> parameters) {
        final Collection<Binding> dictionaryBindings = new LinkedList<Binding>();
        for( Binding binding : bindings ) {
            // Only field-backed bindings can be dictionaries; the key bindings made below use a
            // different reference type.
            if( binding.reference instanceof FieldReference ) {
                FieldReference reference = (FieldReference) binding.reference;
                if( reference.field.getType().equals(AppConfig.Dictionary.class) ) {
                    dictionaryBindings.add(binding);
                }
            }
        }
        for( Parameter parameter : parameters ) {
            for( Binding dictionaryBinding : dictionaryBindings ) {
                final String prefix = dictionaryBinding.id + ID_OBJECT_NAME_DELIMITER;
                if( parameter.id.startsWith(prefix) ) {
                    // Reads the dictionary installed during traversal, so keys land in the object
                    // the config field holds.
                    final AppConfig.Dictionary dictionary = (AppConfig.Dictionary) dictionaryBinding.reference.read();
                    final String key = parameter.id.substring(prefix.length());
                    final Binding.Reference reference = new DictionaryKeyReference(dictionary, key);
                    bindings.add(new Binding(parameter.id, dictionaryBinding.valueClass, "", "", "", "", reference));
                }
            }
        }
        // No adapter is registered for AppConfig.Dictionary, so dictionary bindings must not reach
        // assignment or apply.
        for( Binding dictionaryBinding : dictionaryBindings ) {
            bindings.remove(dictionaryBinding);
        }
    }

    /**
     * Builds a DOM with a ROOT_OBJECT_ID root element, lets each binding's adapter add its value,
     * then writes indented XML to GENERATED_XML_PATH, creating directories as needed. Setup errors
     * return before anything is written; transformer errors are only printed.
     */
    private void generateResources(Collection<Binding> bindings) {
        final Document document;
        final Node xmlRootNode;
        try {
            final DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            final DocumentBuilder documentBuilder = docFactory.newDocumentBuilder();

            document = documentBuilder.newDocument();
            Node newline = document.createTextNode("\n");
            document.appendChild(newline);
            xmlRootNode = document.createElement(ROOT_OBJECT_ID);
            document.appendChild(xmlRootNode);
        } catch( ParserConfigurationException e ) {
            e.printStackTrace();
            return;
        } catch( DOMException e ) {
            e.printStackTrace();
            return;
        }

        for( Binding binding : bindings ) {
            final ParameterIoAdapter parameterIoAdapter = parameterIoAdapters.get(binding.valueClass);
            parameterIoAdapter.generate(binding, document);
        }

        try {
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            // The indent-amount key is specific to Apache-derived transformers; others may ignore
            // it.
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            GENERATED_XML_DIRECTORY.mkdirs();
            DOMSource source = new DOMSource(document);
            StreamResult result = new StreamResult(GENERATED_XML_PATH);

            transformer.transform(source, result);

        } catch( TransformerConfigurationException e ) {
            e.printStackTrace();
        } catch( TransformerException e ) {
            e.printStackTrace();
        }
    }

    /**
     * Joins segments with the delimiter; makeId("config", "ui") gives "config.ui".
     */
    private static String makeId(String... names) {
        return StringUtils.join(names, ID_OBJECT_NAME_DELIMITER);
    }

    /**
     * Protected so a subclass can supply the custom XML from another source; by default it is a
     * raw resource.
     */
    protected InputStream openCustomXmlConfig() {
        return context.getResources().openRawResource(R.raw.app_config);
    }

    /**
     * NodeList is not Iterable, so the elements are copied into a list for the for-each loops in
     * parseXml.
     */
    private LinkedList<Element> xmlGetNodeChildElements(Node node) {
        final NodeList childNodes = node.getChildNodes();
        final LinkedList<Element> childElementList = new LinkedList<Element>();
        for( int childIndex = 0; childIndex < childNodes.getLength(); ++childIndex ) {
            final Node child = childNodes.item(childIndex);
            // Text, comment and other nodes are skipped.
            if( child.getNodeType() == Node.ELEMENT_NODE ) {
                childElementList.add((Element) child);
            }
        }
        return childElementList;
    }
}
