/*
 * Wraps either an activity or a fragment in a weak reference so later code can fetch whichever is
 * still alive. Each constructor fills only one reference, so the other getter returns null.
 */
package net.norderio.androidapps.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.lang.ref.WeakReference;

public class FragmentHolder {
    private WeakReference<FragmentActivity> activityRef;
    private WeakReference<Fragment> fragmentRef;

    public FragmentHolder(FragmentActivity activity) {
        activityRef = new WeakReference<>(activity);
    }

    public FragmentHolder(Fragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    public FragmentActivity getActivity() {
        return activityRef != null ? activityRef.get() : null;
    }

    public Fragment getFragment() {
        return fragmentRef != null ? fragmentRef.get() : null;
    }
}
