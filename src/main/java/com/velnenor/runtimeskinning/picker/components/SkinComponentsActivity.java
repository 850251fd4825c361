/*
 * Hosts SkinComponentFragment for the package named by the launching intent's data Uri. It
 * finishes at once when that Uri is not a package Uri, and finishes again whenever the fragment
 * reports that no skin is shown.
 */
package com.velnenor.runtimeskinning.picker.components;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.velnenor.runtimeskinning.common.util.UriUtil;
import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.items.Skin;
import com.velnenor.runtimeskinning.picker.util.SimpleFragmentActivity;

public class SkinComponentsActivity extends SimpleFragmentActivity implements SkinComponentFragment.Callbacks {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.skin_component_activity);

        Uri packageUri = getIntent().getData();

        if (UriUtil.isPackageUri(packageUri)) {
            // After a restore the fragment manager already holds the fragment, so only a fresh
            // creation adds one.
            if (savedInstanceState == null) {
                SkinComponentFragment fragment = SkinComponentFragment.newInstance(packageUri);
                getFragmentManager().beginTransaction().replace(R.id.details_container, fragment).commit();
            }

            // Passed to the base class on every creation, restored or not.
            addRequiredPackageName(UriUtil.getPackageName(packageUri));

        } else {
            Log.w("skin-core/skin-selector", "Invalid Intent used to start activity, " + getIntent());
            finish();
        }
    }

    @Override
    public void onSkinComponentsShown(Skin value) {
        if (value == null) {
            finish();
        }
    }
}
