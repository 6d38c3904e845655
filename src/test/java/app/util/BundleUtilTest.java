package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BundleUtilTest {

    @Test
    public void aCompressedValueComesBackEqualAndAMissingKeyGivesNull() {
        Bundle bundle = new Bundle();
        ArrayList<String> pages = new ArrayList<>(Arrays.asList("cover", "page 1", "page 2"));
        BundleUtil.putSerializable(bundle, "pages", pages);
        assertEquals(pages, BundleUtil.getSerializable(bundle, "pages"));
        assertNull(BundleUtil.getSerializable(bundle, "other"));
    }
}
