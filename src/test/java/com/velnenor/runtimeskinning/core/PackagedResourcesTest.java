/*
 * Checks that resources packaged with the skinning core resolve through its R class in the test
 * application. It reads a string's text, inflates a layout and finds its skinTitle view, and maps
 * a string id back to its entry name.
 */
package com.velnenor.runtimeskinning.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PackagedResourcesTest {

    @Test
    public void packagedResourcesKeepTheIdsOfR() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Themes", context.getString(R.string.skin_picker_app_name));
        // Inflating with a null parent is enough to look up child views by id.
        View item = LayoutInflater.from(context).inflate(R.layout.item_skin, null);
        assertNotNull(item.findViewById(R.id.skinTitle));
        assertEquals("skin_picker_app_name",
                context.getResources().getResourceEntryName(R.string.skin_picker_app_name));
    }
}
