package com.qualarel.rx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RxMoreListTest {

    @Test
    public void opensWithItsTitle() {
        RxMoreList activity = Robolectric.buildActivity(RxMoreList.class).setup().get();
        assertEquals("More games", activity.getSupportActionBar().getTitle().toString());
        assertTrue(RxMoreList.isRunning);
    }
}
