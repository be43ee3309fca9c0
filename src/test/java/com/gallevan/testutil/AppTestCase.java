package com.gallevan.testutil;

import com.parse.ParseTestReset;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the tests that start the app: Parse is set up by App in each test and torn down after. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @After
    public void tearDownParse() {
        ParseTestReset.destroy();
    }
}
