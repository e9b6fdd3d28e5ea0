/*
 * Supplies a hard-coded index of injection metadata, so the injector base class can find injection
 * points by looking up names. Each of the five overridden fill methods writes into a collection
 * that the caller passes in. Three of them add, under an annotation's fully qualified name, a map
 * from each class name to the member descriptors carrying that annotation: fields, observer
 * methods and constructors. The other two list the classes that have any injection point and the
 * types that may be bound. No fields are declared, so every result goes into the arguments, and
 * the only branch at run time reads two FragmentUtil flags.
 */
import com.google.inject.AnnotationDatabase;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.FragmentUtil;

public class AnnotationDatabaseImpl extends AnnotationDatabase {
    @Override
    public void fillAnnotationClassesAndFieldsNames(final HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToFieldSet) {

        Map<String, Set<String>> mapClassWithInjectionNameToFieldSet;
        Set<String> fieldSet;

        // The key is a plain string, so it must match the annotation name that the consumer looks
        // up character for character.
        String annotationClassName = "com.google.inject.Inject";
        mapClassWithInjectionNameToFieldSet = mapAnnotationToMapClassWithInjectionNameToFieldSet.get(annotationClassName);
        // get returns null when this annotation has no map yet. The new map is put into the outer
        // map before any class is added, because every later put goes into this same object.
        // Entries already held for other classes are kept, but put replaces, not merges, any
        // existing set for a class named here.
        if (null == mapClassWithInjectionNameToFieldSet) {
            mapClassWithInjectionNameToFieldSet = new HashMap<String, Set<String>>();
            mapAnnotationToMapClassWithInjectionNameToFieldSet.put(annotationClassName, mapClassWithInjectionNameToFieldSet);
        }

        // Each class gets a fresh set. Reusing one set would make every class listed so far share,
        // and keep growing, the same field names.
        fieldSet = new HashSet<String>();
        fieldSet.add("eventManager");
        mapClassWithInjectionNameToFieldSet.put("com.midavel.android.app.AppStarter", fieldSet);

        fieldSet = new HashSet<String>();
        fieldSet.add("mEventManager");
        mapClassWithInjectionNameToFieldSet.put("com.midavel.android.web.WebViewFragment", fieldSet);

        fieldSet = new HashSet<String>();
        fieldSet.add("mNotificationManager");
        mapClassWithInjectionNameToFieldSet.put("com.midavel.android.controllers.NotificationController", fieldSet);

        fieldSet = new HashSet<String>();
        fieldSet.add("mEventManager");
        mapClassWithInjectionNameToFieldSet.put("com.midavel.android.fragments.ListFragment", fieldSet);

        fieldSet = new HashSet<String>();
        fieldSet.add("mEventManager");
        mapClassWithInjectionNameToFieldSet.put("com.midavel.android.Pref", fieldSet);

        // Field names must be spelled exactly as the fields are declared, for example
        // mPassVarConroller, because lookup is by string equality. This class lists fourteen
        // fields.
        fieldSet = new HashSet<String>();
        fieldSet.add("mDisplayController");
        fieldSet.add("mPref");
        fieldSet.add("mNotificationController");
        fieldSet.add("mActionBarController");
        fieldSet.add("mEventManager");
        fieldSet.add("mAdapterHelper");
        fieldSet.add("mJsSelectPickerController");
        fieldSet.add("mApp");
        fieldSet.add("mAppStarter");
        fieldSet.add("drawerController");
        fieldSet.add("mSplashController");
        fieldSet.add("mPassVarConroller");
        fieldSet.add("mGalleryController");
        fieldSet.add("mCordovaPlugins");
        mapClassWithInjectionNameToFieldSet.put("com.midavel.android.context.SliderContext", fieldSet);

        fieldSet = new HashSet<String>();
        fieldSet.add("mActivity");
        mapClassWithInjectionNameToFieldSet.put("com.midavel.android.helpers.BitrixMobileHelper", fieldSet);

        fieldSet = new HashSet<String>();
        fieldSet.add("bitrixMobile");
        mapClassWithInjectionNameToFieldSet.put("com.midavel.android.helpers.CordovaPlugins", fieldSet);

        // Names are scoped per class, so mEventManager appearing under Controller, ListFragment
        // and others causes no clash.
        fieldSet = new HashSet<String>();
        fieldSet.add("mFragments");
        fieldSet.add("mPref");
        fieldSet.add("mActivity");
        fieldSet.add("mEventManager");
        mapClassWithInjectionNameToFieldSet.put("com.midavel.android.controllers.Controller", fieldSet);

        fieldSet = new HashSet<String>();
        fieldSet.add("appStarter");
        mapClassWithInjectionNameToFieldSet.put("com.midavel.android.app.StartFragment", fieldSet);

        fieldSet = new HashSet<String>();
        fieldSet.add("mDisplayController");
        mapClassWithInjectionNameToFieldSet.put("com.midavel.android.controllers.SplashScreenController", fieldSet);

        fieldSet = new HashSet<String>();
        fieldSet.add("mPref");
        fieldSet.add("cordovaPlugins");
        mapClassWithInjectionNameToFieldSet.put("com.midavel.android.AppActivity", fieldSet);

        fieldSet = new HashSet<String>();
        fieldSet.add("mDisplayController");
        mapClassWithInjectionNameToFieldSet.put("com.midavel.android.controllers.DrawerLayoutController", fieldSet);

    }

    @Override
    public void fillAnnotationClassesAndMethods(final HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToMethodsSet) {

        Map<String, Set<String>> mapClassWithInjectionNameToMethodSet;
        Set<String> methodSet;

        // Method entries are written as "methodName:parameterType". For example,
        // "handleStartApp:com.midavel.android.events.EventStartApp" names a one-argument method
        // that takes that event type.
        String annotationClassName = "roboguice.event.Observes";
        mapClassWithInjectionNameToMethodSet = mapAnnotationToMapClassWithInjectionNameToMethodsSet.get(annotationClassName);
        if (null == mapClassWithInjectionNameToMethodSet) {
            mapClassWithInjectionNameToMethodSet = new HashMap<String, Set<String>>();
            mapAnnotationToMapClassWithInjectionNameToMethodsSet.put(annotationClassName, mapClassWithInjectionNameToMethodSet);
        }

        methodSet = new HashSet<String>();
        methodSet.add("handleStartApp:com.midavel.android.events.EventStartApp");
        mapClassWithInjectionNameToMethodSet.put("com.midavel.android.Pref", methodSet);

        methodSet = new HashSet<String>();
        // The method name matches the one used by Pref and AppActivity, but the parameter type
        // differs. Only the full descriptor tells the entries apart, so a class with
        // handleStartApp for two event types would need two strings in its set.
        methodSet.add("handleStartApp:com.midavel.android.events.EventHidePopup");
        mapClassWithInjectionNameToMethodSet.put("com.midavel.android.fragments.ButtonPopupFragment", methodSet);

        methodSet = new HashSet<String>();
        methodSet.add("handleStartApp:com.midavel.android.events.EventStartApp");
        mapClassWithInjectionNameToMethodSet.put("com.midavel.android.AppActivity", methodSet);

    }

    @Override
    public void fillAnnotationClassesAndConstructors(final HashMap<String, Map<String, Set<String>>> mapAnnotationToMapClassWithInjectionNameToConstructorsSet) {

        Map<String, Set<String>> mapClassWithInjectionNameToConstructorSet;
        Set<String> constructorSet;

        String annotationClassName = "com.google.inject.Inject";
        mapClassWithInjectionNameToConstructorSet = mapAnnotationToMapClassWithInjectionNameToConstructorsSet.get(annotationClassName);
        if (null == mapClassWithInjectionNameToConstructorSet) {
            mapClassWithInjectionNameToConstructorSet = new HashMap<String, Set<String>>();
            mapAnnotationToMapClassWithInjectionNameToConstructorsSet.put(annotationClassName, mapClassWithInjectionNameToConstructorSet);
        }

        constructorSet = new HashSet<String>();
        // A descriptor is "<init>" followed by the parameter types. "<init>" is the JVM name for a
        // constructor, so this entry names the Pref constructor that takes a single Context.
        constructorSet.add("<init>:android.content.Context");
        mapClassWithInjectionNameToConstructorSet.put("com.midavel.android.Pref", constructorSet);

    }

    @Override
    public void fillClassesContainingInjectionPointSet(final HashSet<String> classesContainingInjectionPointsSet) {
        classesContainingInjectionPointsSet.add("com.midavel.android.controllers.Controller");
        classesContainingInjectionPointsSet.add("com.midavel.android.helpers.CordovaPlugins");
        classesContainingInjectionPointsSet.add("com.midavel.android.fragments.ListFragment");
        classesContainingInjectionPointsSet.add("com.midavel.android.controllers.NotificationController");
        classesContainingInjectionPointsSet.add("com.midavel.android.web.WebViewFragment");
        classesContainingInjectionPointsSet.add("com.midavel.android.app.AppStarter");
        classesContainingInjectionPointsSet.add("com.midavel.android.Pref");
        classesContainingInjectionPointsSet.add("com.midavel.android.app.StartFragment");
        classesContainingInjectionPointsSet.add("com.midavel.android.fragments.ButtonPopupFragment");
        classesContainingInjectionPointsSet.add("com.midavel.android.controllers.SplashScreenController");
        classesContainingInjectionPointsSet.add("com.midavel.android.context.SliderContext");
        classesContainingInjectionPointsSet.add("com.midavel.android.AppActivity");
        classesContainingInjectionPointsSet.add("com.midavel.android.helpers.BitrixMobileHelper");
        classesContainingInjectionPointsSet.add("com.midavel.android.controllers.DrawerLayoutController");
    }

    @Override
    public void fillBindableClasses(final HashSet<String> injectedClasses) {
        // which classes were injected by Roboguice
        injectedClasses.add("com.midavel.android.events.EventStartApp");
        injectedClasses.add("com.midavel.android.controllers.NotificationController");
        injectedClasses.add("com.midavel.android.app.AppStarter");
        injectedClasses.add("com.midavel.android.controllers.JsSelectPickerController");
        injectedClasses.add("com.midavel.android.Pref");
        injectedClasses.add("com.midavel.android.controllers.GalleryController");
        injectedClasses.add("com.midavel.android.fragments.Fragments");
        injectedClasses.add("android.app.NotificationManager");
        injectedClasses.add("com.midavel.android.events.EventHidePopup");
        injectedClasses.add("com.midavel.android.App");
        injectedClasses.add("roboguice.event.EventManager");
        injectedClasses.add("com.midavel.android.controllers.DisplayController");
        injectedClasses.add("com.midavel.android.helpers.CordovaPlugins");
        injectedClasses.add("com.midavel.android.controllers.ActionBarController");
        injectedClasses.add("android.content.Context");
        injectedClasses.add("android.app.Activity");
        injectedClasses.add("com.midavel.android.plugin.BitrixMobile");
        injectedClasses.add("com.midavel.android.helpers.AdapterHelper");
        injectedClasses.add("com.midavel.android.controllers.SplashScreenController");
        injectedClasses.add("com.midavel.android.controllers.PassVarConroller");
        injectedClasses.add("com.midavel.android.controllers.DrawerLayoutController");

        // The two flag checks are independent, so both FragmentManager types, one of them, or
        // neither may be added, depending on the values FragmentUtil holds when this runs.
        if (FragmentUtil.hasNative) {
            injectedClasses.add("android.app.FragmentManager");
        }

        if (FragmentUtil.hasSupport) {
            injectedClasses.add("android.support.v4.app.FragmentManager");
        }

    }
}
