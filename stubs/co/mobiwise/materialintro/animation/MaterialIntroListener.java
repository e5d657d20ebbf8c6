/*
 * Stand-in for the listener of the co.mobiwise.materialintro tour library, which no registry here serves.
 */
package co.mobiwise.materialintro.animation;

public interface MaterialIntroListener {
    void onUserClicked(String materialIntroViewId);
}
