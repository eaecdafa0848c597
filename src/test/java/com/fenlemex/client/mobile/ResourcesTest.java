/*
 * Checks that every field of every nested class of R holds an id that the packed resources resolve
 * to "com.fenlemex.client.mobile:type/name".
 */
package com.fenlemex.client.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /** The hand-written R.java must name the very entries that aapt packed, id for id. */
    @Test
    public void everyHandWrittenIdNamesItsEntryInTheApk() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field field : type.getDeclaredFields()) {
                // Style fields have underscores where the resource names have dots, so a field
                // named A_B is checked against style/A.B.
                String name = type.getSimpleName().equals("style") ? field.getName().replace('_', '.') : field.getName();
                // The message names the type and entry, so a failure shows which field is wrong.
                assertEquals(type.getSimpleName() + "/" + name, "com.fenlemex.client.mobile:" + type.getSimpleName() + "/" + name,
                        resources.getResourceName(field.getInt(null)));
                checked++;
            }
        }
        // Guards against the reflection finding too few fields, which would let the loop pass
        // without checking anything.
        assertTrue(checked > 80);
    }
}
