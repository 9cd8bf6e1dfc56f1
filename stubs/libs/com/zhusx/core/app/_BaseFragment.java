// Stand-in for zhusx core _BaseFragment: the androidx Fragment base of the app's fragments.
package com.zhusx.core.app;

import androidx.fragment.app.Fragment;

public abstract class _BaseFragment extends Fragment {
}
