package com.velnenor.runtimeskinning.picker.preview;

import android.os.Bundle;

/**
 * Activity used for showing a skin's details, with deleting the skin supported.
 */
public class SkinDetailActivity extends AbstractSkinPreviewActivity {

    public SkinDetailActivity() {
        super(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Delete is supported here, and the fragment is created as soon as base setup is done.
        onCreateFragment(savedInstanceState);
    }
}
