/*
 * Host stand-in for the device framework's configuration string config_defaultSkinPackage, which
 * names the preinstalled default skin (the blue sample). Robolectric's framework has no such
 * resource; every other resource is looked up as before.
 */
package com.velnenor.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import android.util.TypedValue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class DefaultSkinConfigShadow extends ShadowResources {
    /** The id of android:string/config_defaultSkinPackage, in a type the framework leaves free. */
    static final int CONFIG_DEFAULT_SKIN_PACKAGE = 0x01ff0001;

    @RealObject
    private Resources mResources;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        if ("config_defaultSkinPackage".equals(name) && "string".equals(defType)
                && "android".equals(defPackage)) {
            return CONFIG_DEFAULT_SKIN_PACKAGE;
        }
        return reflector(ResourcesReflector.class, mResources)
                .getIdentifier(name, defType, defPackage);
    }

    @Implementation
    protected void getValue(int id, TypedValue outValue, boolean resolveRefs) {
        if (id != CONFIG_DEFAULT_SKIN_PACKAGE) {
            reflector(ResourcesReflector.class, mResources).getValue(id, outValue, resolveRefs);
            return;
        }
        outValue.type = TypedValue.TYPE_STRING;
        outValue.string = SampleSkins.BLUE;
        outValue.resourceId = id;
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);

        @Direct
        void getValue(int id, TypedValue outValue, boolean resolveRefs);
    }
}
