package com.velnenor.runtimeskinning.verification.permissions;

import com.velnenor.runtimeskinning.verification.res.Resource;
import com.velnenor.runtimeskinning.verification.res.ResourceQualifiers;
import com.velnenor.runtimeskinning.verification.res.Resourceful;

import java.util.Collection;
import java.util.Set;

/**
 * <p>
 * Provides controlling skin overlay permissions such as which overlay is allowed to replace
 * resources in another overlay.
 * </p>
 */
public interface SkinPermissions {
    /**
     * @return The set of IDs of overlays that must exist for this permissions class to work as
     *         expected.
     */
    Set<Integer> getRequiredOverlays();

    /**
     * @return The qualifiers required for the given overlay.
     */
    Set<ResourceQualifiers> getRequiredQualifiers(int overlayId);

    /**
     * <p>
     * Should attempting to replace {@code resource} with qualifiers {@code qualifiers}
     * from {@code source}, be allowed for the given {@link Resourceful}
     * {@code skin}, which has the permissions {@code perms}?
     * </p>
     * @param resource The resource to be skinned.
     * @param qualifiers The qualifiers of the resource to be skinned.
     * @param source The replacing resource.
     * @param skin The skin to attempt skinning from.
     * @param perms The permissions of the given skin.
     * @return Whether or not qualifiers {@code qualifiers} of the resource
     *         {@code resource} can be replaced by {@code source} from {@code skin}, with
     *         permissions {@code perms}.
     */
    boolean isOverlayAllowed(Resource resource, ResourceQualifiers qualifiers,
            Resource source, Resourceful skin, Collection<String> perms);
}
