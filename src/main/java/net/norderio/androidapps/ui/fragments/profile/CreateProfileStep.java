/*
 * Contract for a profile-creation step that can be continued or, when allowed, omitted.
 */
package net.norderio.androidapps.ui.fragments.profile;

public interface CreateProfileStep {
    void onOmit();
    void onContinue();
    boolean isOmittable();
}
