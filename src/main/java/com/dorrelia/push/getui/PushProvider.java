/*
 * Adapts the Getui PushManager singleton to the shared push provider interface, passing the
 * application context held since construction into both SDK calls.
 */
package com.dorrelia.push.getui;

import android.content.Context;

import com.igexin.sdk.PushManager;
import com.igexin.sdk.Tag;

public final class PushProvider implements com.dorrelia.push.PushProvider {
    private final Context applicationContext;

    public PushProvider(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public void initialize() {
        PushManager.getInstance().initialize(applicationContext);
    }

    @Override
    public void setTags(String[] tags) {
        // Each tag string becomes its own Tag object at the same index, so an empty array sends an
        // empty Tag array.
        Tag[] tagObjects = new Tag[tags.length];
        for (int i = 0; i < tags.length; i++) {
            tagObjects[i] = new Tag();
            tagObjects[i].setName(tags[i]);
        }
        PushManager.getInstance().setTag(applicationContext, tagObjects, null);
    }
}
