/*
 * Hosts the market grid pager fragment in the activity's fragment container. The fragment is added
 * only on a fresh start, because after recreation the fragment manager restores the existing one
 * and adding it again would stack a second copy.
 */
package com.velnenor.runtimeskinning.picker.sonyselect;

import android.os.Bundle;

import com.velnenor.runtimeskinning.core.R;
import com.velnenor.runtimeskinning.picker.util.SimpleFragmentActivity;

public class SonySelectActivity extends SimpleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sonyselect_activity);

        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new SonySelectGridPagerFragment())
                    .commit();
        }
    }
}
