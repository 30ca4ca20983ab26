package example;

import static galvezo.GalveZoStateTest.adGroup;

import android.os.Bundle;

import galvezo.GalveZoState;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Restores the ad state of one piece of content from a Bundle, as a caller does, and prints it
 * with its lookups. Run: mvn -B test -Dtest=GalveZoStateExample
 */
@RunWith(RobolectricTestRunner.class)
public class GalveZoStateExample {
    @Test
    public void run() {
        Bundle bundle = new Bundle();
        // A played group at 0, two unplayed ads at 10 s and one at the end, after one removed group.
        bundle.putParcelableArrayList("1", new ArrayList<>(Arrays.asList(
                adGroup(0, 3), adGroup(10_000_000L, 0, 0), adGroup(Long.MIN_VALUE, 0))));
        bundle.putLong("3", 30_000_000L);
        bundle.putInt("4", 1);
        GalveZoState state = GalveZoState.CREATOR.fromBundle(bundle);
        System.out.println(state + "\nadGroupCount=" + state.adGroupCount
                + " removedAdGroupCount=" + state.removedAdGroupCount);
        for (long positionUs : new long[] {0, 5_000_000L, 15_000_000L, 30_000_000L}) {
            System.out.println("position " + positionUs + " us: group to play after it "
                    + state.getAdGroupIndexAfterPositionUs(positionUs, state.contentDurationUs)
                    + ", group at it "
                    + state.getAdGroupIndexForPositionUs(positionUs, state.contentDurationUs));
        }
    }
}
