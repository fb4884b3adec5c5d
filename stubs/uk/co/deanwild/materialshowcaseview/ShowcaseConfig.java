/*
 * Stand-in for the showcase (tutorial) library, which no registry serves here: the delay
 * between the items of a MaterialShowcaseSequence.
 */
package uk.co.deanwild.materialshowcaseview;

public class ShowcaseConfig {
    private long mDelay;

    public void setDelay(long delay) {
        mDelay = delay;
    }

    public long getDelay() {
        return mDelay;
    }
}
