/*
 * Groups candidate resources of one type into an ordered fallback list that itself acts as one
 * resource. apply tries the entries in list order and stops at the first that succeeds.
 * isAvailable is true if any entry is available.
 */
package com.velnenor.runtimeskinning.upholsterer.resource;

import android.content.Context;

import java.util.ArrayList;

class AlternativeSkinResources extends ArrayList<SystemSettingResource> implements SystemSettingResource {
    private final ResourceType mResourceType;
    private ResourceSource mResourceSource;

    AlternativeSkinResources(ResourceType type, ResourceSource source) {
        if (type == null || source == null) {
            throw new IllegalArgumentException();
        }
        mResourceType = type;
        mResourceSource = source;
    }

    @Override
    public ResourceType getType() {
        return mResourceType;
    }

    @Override
    public ResourceSource getSource() {
        return mResourceSource;
    }

    @Override
    public boolean apply(SystemSettingsSetter srs, Context senderContext) {
        boolean applied = false;
        for (SystemSettingResource res : this) {
            if (res.apply(srs, senderContext)) {
                applied = true;
                // Overwrites the constructor's source so getSource reports the entry that took
                // effect; an empty list or all entries failing leaves it unchanged and returns
                // false.
                mResourceSource = res.getSource();
                break;
            }
        }
        return applied;
    }

    @Override
    public boolean isAvailable() {
        boolean available = false;
        for (SystemSettingResource res : this) {
            if (res.isAvailable()) {
                available = true;
                break;
            }
        }
        return available;
    }
};
