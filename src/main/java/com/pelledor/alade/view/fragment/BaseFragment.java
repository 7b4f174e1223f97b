/*
 * Base class the fragments here extend; onDestroyView only calls through to Fragment.
 */
package com.pelledor.alade.view.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
