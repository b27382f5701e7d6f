/*
 * Host stand-in (registered in com/mibeno/checksecurityPremium/robolectric.properties): Android's
 * Resources.getIdentifier takes a name written "@type/name" (AssetManager2 skips the '@'),
 * Robolectric's port of the lookup does not, so DiscoverAsync's "@mipmap/..." icons would resolve
 * to 0 here. This shadow drops the '@'.
 */
package com.mibeno.checksecurityPremium;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(Resources.class)
public class ShadowResourcesAtName extends ShadowResources {
    @RealObject
    private Resources resources;

    @Implementation
    protected int getIdentifier(String name, String defType, String defPackage) {
        if (name != null && name.startsWith("@"))
            name = name.substring(1);
        return reflector(ResourcesReflector.class, resources).getIdentifier(name, defType, defPackage);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        int getIdentifier(String name, String defType, String defPackage);
    }
}
